#!/usr/bin/env bash
# PdfGenerator loads /system/fonts/DroidSans.ttf by absolute path: where the machine lacks it,
# install a copy of a font it has (Debian's DejaVu Sans) under that name.
set -e
if [ ! -f /system/fonts/DroidSans.ttf ]; then
    mkdir -p /system/fonts
    cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf /system/fonts/DroidSans.ttf
fi
