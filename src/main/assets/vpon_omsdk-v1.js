/* Stand-in for the Open Measurement service script (the OM SDK is not served; see stubs/).
   The SDK injects this text into ad pages; it measures nothing. */
(function () {
    if (!window.omidSessionInterface) {
        window.omidSessionInterface = {};
    }
})();
