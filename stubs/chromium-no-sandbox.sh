#!/bin/sh
# Debian's Chromium for the Mermaid CLI's Puppeteer (PUPPETEER_EXECUTABLE_PATH=this file): as root,
# Chromium starts only without its sandbox.
exec /usr/bin/chromium --no-sandbox "$@"
