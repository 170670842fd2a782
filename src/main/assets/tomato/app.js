// Shared by the pages of every language: the app calls callFromActivity after each page load.
function callFromActivity(ver) {
    document.getElementById('version').textContent = ver;
}

window.onload = function () {
    Android.sendPageNameGoogleAnalytics(location.pathname.replace(/^.*\/tomato\//, ''));
};
