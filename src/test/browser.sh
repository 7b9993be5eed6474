#!/bin/sh
# The tests' browser: xdg-open runs it, as $BROWSER, with the URL, which it appends to $BROWSER_LOG.
echo "$1" >> "$BROWSER_LOG"
