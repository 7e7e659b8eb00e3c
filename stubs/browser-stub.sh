#!/bin/sh
# Stand-in for the web browser: it opens nothing, but records each address it is asked to open,
# appending it to opened.log beside this script, and prints it.
echo "$1" | tee -a "$(dirname "$0")/opened.log"
