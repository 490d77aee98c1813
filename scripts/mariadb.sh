#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when mariadbd is missing, starts it on localhost:3306 and
# creates the databases sb and cwa and the user of config.properties (backend/backend) with rights on
# both. Safe to run twice.
set -e
if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS sb;
CREATE DATABASE IF NOT EXISTS cwa;
CREATE USER IF NOT EXISTS 'backend'@'localhost' IDENTIFIED BY 'backend';
GRANT ALL ON sb.* TO 'backend'@'localhost';
GRANT ALL ON cwa.* TO 'backend'@'localhost';
SQL
