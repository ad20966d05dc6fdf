// Appended to rrweb's recorder in the asset amp-rrweb.js: records the page and sends each event,
// as JSON, to the app's interface. The script evaluates to true once recording has started.
rrwebRecord.record({
  emit: function (event) {
    AmplitudeNativeNorlaVo.record(JSON.stringify(event));
  },
});
true;
