// The article text view's script (view/ArticleTextWebView): on wide screens (iPad) the text flows
// into columns of colflowdef.columnWidth that run to the right, one screen a page; then the app is
// told the page is loaded (browserNavigate, which the view sets up).
function onScroll(body) {
}

window.addEventListener('load', function () {
    if (window.iPad) {
        var src = document.getElementById(colflowdef.srcelmId);
        var dst = document.getElementById('flowdst1');
        var padding = Number(colflowdef.padding);
        dst.className = colflowdef.columnClass;
        dst.style.width = (window.innerWidth - 2 * padding) + 'px';
        dst.style.height = (window.innerHeight - 2 * padding) + 'px';
        dst.style.padding = padding + 'px';
        dst.style.columnWidth = dst.style.webkitColumnWidth = (colflowdef.columnWidth - 2 * padding) + 'px';
        dst.style.columnGap = dst.style.webkitColumnGap = (2 * padding) + 'px';
        dst.innerHTML = src.innerHTML;
        src.parentNode.removeChild(src);
    }
    browserNavigate('call?cmd=loaded');
});
