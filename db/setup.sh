#!/bin/sh
# Installs Debian's mariadb-server when it is missing, starts it and loads schema.sql (run as root).
set -e
cd "$(dirname "$0")"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql < schema.sql
