/*
 * Lists rrweb's event, node and incremental-source numbers as enums, each carrying the id it is
 * sent with.
 */
package rrweb

/** rrweb's event types. */
enum class RrwebEventType(val id: Int) {
    FullSnapshot(2),
    IncrementalSnapshot(3),
    Meta(4),
}

/** rrweb's node types. */
enum class NodeType(val id: Int) {
    Document(0),
    Element(2),
}

/**
 * Sources of incremental snapshots: rrweb's numbers, and numbers above rrweb's for the sources
 * that rrweb does not have.
 */
enum class IncrementalSource(val id: Int) {
    Mutation(0),
    MouseMove(1),
    MouseInteraction(2),
    ViewportResize(4),
    Input(5),
    TouchMove(6),
    MediaInteraction(7),
    StyleSheetRule(8),
    CanvasMutation(9),
    Drag(12),
    Selection(14),
    Blur(17),
    Focus(18),
    TouchInteraction(19),
    ;

    companion object {
        /**
         * Built once from entries. The ids are all distinct, so associateBy loses no entry, and a
         * number with no source gets null from the map.
         */
        private val byId = entries.associateBy { it.id }

        fun byId(): Map<Int, IncrementalSource> = byId
    }
}
