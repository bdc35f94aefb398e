#!/bin/sh
# Starts a throwaway PostgreSQL cluster on this machine (as the postgres user), creates the
# database lordevan and loads src/main/resources/schema.sql into it, afresh each run.
# PGPORT (default 55432) and PGDIR (default /tmp/lordevan-pg) may be set.
set -e
cd "$(dirname "$0")"
PGPORT=${PGPORT:-55432}
PGDIR=${PGDIR:-/tmp/lordevan-pg}
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update && apt-get install -y postgresql
fi
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if ! "$BIN/pg_isready" -q -h localhost -p "$PGPORT"; then
    rm -rf "$PGDIR" && mkdir -p "$PGDIR"
    [ "$(id -u)" = 0 ] && chown postgres "$PGDIR"
    as_pg "$BIN/initdb" -D "$PGDIR" -A trust -U postgres -E UTF8 >/dev/null
    as_pg "$BIN/pg_ctl" -D "$PGDIR" -o "-p $PGPORT -k $PGDIR" -l "$PGDIR/log" -w start
fi
export PGOPTIONS="-c client_min_messages=warning"
psql="psql -q -h localhost -p $PGPORT -U postgres -v ON_ERROR_STOP=1"
$psql -d postgres -c 'DROP DATABASE IF EXISTS lordevan WITH (FORCE)' -c 'CREATE DATABASE lordevan'
$psql -d lordevan -f src/main/resources/schema.sql
