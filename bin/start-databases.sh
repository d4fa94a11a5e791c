#!/usr/bin/env bash
# Starts the local PostgreSQL and MariaDB servers (Debian packages) and creates the database
# "sqlrep" with the user sqlrep/sqlrep in each, as the example configuration and the tests expect.
set -eu
if ! command -v pg_ctlcluster >/dev/null || ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql mariadb-server >/dev/null
fi
v=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$v main" || pg_createcluster "$v" main >/dev/null
pg_ctlcluster "$v" main start 2>/dev/null || true
su postgres -c "psql -q -tc \"SELECT 1 FROM pg_roles WHERE rolname='sqlrep'\" | grep -q 1 || psql -q -c \"CREATE USER sqlrep PASSWORD 'sqlrep' SUPERUSER\""
su postgres -c "psql -q -tc \"SELECT 1 FROM pg_database WHERE datname='sqlrep'\" | grep -q 1 || createdb -O sqlrep sqlrep"
service mariadb start >/dev/null 2>&1 || (mkdir -p /run/mysqld && chown mysql /run/mysqld && (mysqld_safe >/dev/null 2>&1 &) && sleep 5)
for i in $(seq 30); do mariadb -e "SELECT 1" >/dev/null 2>&1 && break; sleep 1; done
mariadb -e "CREATE DATABASE IF NOT EXISTS sqlrep; CREATE USER IF NOT EXISTS 'sqlrep'@'localhost' IDENTIFIED BY 'sqlrep'; CREATE USER IF NOT EXISTS 'sqlrep'@'127.0.0.1' IDENTIFIED BY 'sqlrep'; GRANT ALL ON sqlrep.* TO 'sqlrep'@'localhost'; GRANT ALL ON sqlrep.* TO 'sqlrep'@'127.0.0.1'; FLUSH PRIVILEGES;"
echo "PostgreSQL and MariaDB are running: database sqlrep, user sqlrep/sqlrep"
