#!/bin/sh
# Sample patch served by the update-server stand-in: run by the agent, prints a line, exits 0.
echo "Sample Product patch 1 installed (arguments: $*)"
exit 0
