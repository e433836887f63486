// The script of a rendered chapter page. The pane calls these functions; the page sends its
// messages (taps, selections) to the pane as links and reports errors to the bridge.

window.onerror = function (message, source, line) {
    if (window.JsInterface) {
        JsInterface.logMessage(message + ' (line ' + line + ')');
    }
};

function sendMessage(message) {
    window.location.href = encodeURIComponent(message);
}

// An element and its parts: id (or id + 'a'), then id + '+1', id + '+2', ...
function elementParts(id) {
    var parts = [];
    var el = document.getElementById(id) || document.getElementById(id + 'a');
    var i = 0;
    while (el) {
        parts.push(el);
        i++;
        el = document.getElementById(id + '+' + i);
    }
    return parts;
}

function modifyClassOfElements(id, name, add) {
    elementParts(id).forEach(function (el) {
        el.classList.toggle(name, add);
    });
}

function selectElements(id) {
    modifyClassOfElements(id, 'selected', true);
}

function deselectElements(id) {
    modifyClassOfElements(id, 'selected', false);
}

function highlightElements(id, color) {
    elementParts(id).forEach(function (el) {
        el.classList.add('highlight' + color);
    });
}

function removeHighlightingFromElements(id) {
    elementParts(id).forEach(function (el) {
        el.className = el.className.replace(/\bhighlight\d+\b/g, '').trim();
        el.style.backgroundColor = '';
    });
}

function addBookmark(id, index) {
    var el = elementParts(id)[0];
    if (el) {
        var mark = document.createElement('a');
        mark.id = 'bookmark-' + index;
        mark.className = 'bookmark';
        mark.href = 'B-' + index;
        el.insertBefore(mark, el.firstChild);
    }
}

function removeBookmark(index) {
    var mark = document.getElementById('bookmark-' + index);
    if (mark) {
        mark.parentNode.removeChild(mark);
    }
}

// Fades an element's background from one colour to another (or to grey if given).
function fade(el, colorStart, colorEnd, grey, duration) {
    el.style.transition = '';
    el.style.backgroundColor = colorStart;
    setTimeout(function () {
        el.style.transition = 'background-color ' + duration + 'ms';
        el.style.backgroundColor = grey || colorEnd;
    }, 50);
}

function setDisplay(id, value) {
    var el = document.getElementById(id);
    if (el) {
        el.style.display = value;
    }
}

function hidePlanProgressBlock() {
    setDisplay('plan-progress', 'none');
}

function hideCursor() {
    setDisplay('cursor', 'none');
}

function changeAnswerColor(id, textColor, backgroundColor) {
    var el = document.getElementById(id);
    if (el) {
        el.style.color = textColor;
        el.style.backgroundColor = backgroundColor;
    }
}

function showExplanation(html) {
    var el = document.getElementById('explanation');
    if (el) {
        el.innerHTML = html;
        el.style.display = 'block';
    }
}

function showNextButton() {
    setDisplay('next-button', 'block');
}

function showExplanationAndNextButton(html) {
    showExplanation(html);
    showNextButton();
}

function playVideoFile(id, path) {
    var el = document.getElementById(id);
    if (el) {
        el.innerHTML = '<video src="' + path + '" controls autoplay width="100%"></video>';
    }
}

function playOnlineVideo(id, url) {
    var el = document.getElementById(id);
    if (el) {
        el.innerHTML = '<iframe src="' + url + '" width="100%" height="240" allowfullscreen></iframe>';
    }
}

// A tap on a verse selects or deselects it; links go their own way.
document.addEventListener('click', function (event) {
    if (event.target.closest('a')) {
        return;
    }
    var verse = event.target.closest('div.v');
    if (verse) {
        var id = verse.id.split('+')[0];
        sendMessage((verse.classList.contains('selected') ? 'DESELECT-' : 'SELECT-') + id);
    }
});

// Selected text is offered to the pane's menu at the selection.
document.addEventListener('touchend', function () {
    var selection = window.getSelection();
    if (selection.rangeCount > 0 && !selection.isCollapsed) {
        var rect = selection.getRangeAt(0).getBoundingClientRect();
        sendMessage('TEXT-SELECTED-' + Math.round(rect.left) + '-' + Math.round(rect.top));
    }
});
