-- Stand-in of the licence database, for PostgreSQL: not the real licence server.
-- It holds the user, database, schema and the two procedures that ProfileBurner calls, and like
-- any licence server's stand-in it always refuses: both answer '1' (never '0'), whatever the key.
-- Load it as the postgres superuser: psql -v ON_ERROR_STOP=1 -f stubs/licensedb.sql
SELECT 'CREATE ROLE db_user LOGIN'
WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'db_user') \gexec
ALTER ROLE db_user PASSWORD '<DB_PASSWORD>';
SELECT 'CREATE DATABASE licensedb OWNER db_user'
WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'licensedb') \gexec
\connect licensedb
CREATE SCHEMA IF NOT EXISTS product AUTHORIZATION db_user;

CREATE OR REPLACE FUNCTION product.sp_license_check(license text) RETURNS text
LANGUAGE sql AS $$ SELECT '1'::text $$;

CREATE OR REPLACE FUNCTION product.sp_licenseusage_register(license text, optimization text,
    brand text, model text, counter text, used_on date, used_at time, number_plate text) RETURNS text
LANGUAGE sql AS $$ SELECT '1'::text $$;

GRANT USAGE ON SCHEMA product TO db_user;
GRANT EXECUTE ON ALL FUNCTIONS IN SCHEMA product TO db_user;
