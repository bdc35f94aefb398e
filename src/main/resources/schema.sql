-- What the code expects of its PostgreSQL database.

-- new ids (getid() for primary keys, getid_tmp() for temporary rows)
CREATE SEQUENCE seq_id;
CREATE SEQUENCE seq_id_tmp;
CREATE FUNCTION getid() RETURNS bigint AS $$ SELECT nextval('seq_id') $$ LANGUAGE sql;
CREATE FUNCTION getid_tmp() RETURNS bigint AS $$ SELECT nextval('seq_id_tmp') $$ LANGUAGE sql;

-- a one-row table
CREATE TABLE _virtual (id integer);
INSERT INTO _virtual VALUES (1);

CREATE TABLE sys_griddef (
    id bigint PRIMARY KEY,
    gridid varchar(200),
    userid bigint,
    coldef text,
    pagesize integer
);

CREATE TABLE base_token (
    id bigint PRIMARY KEY DEFAULT getid(),
    userid bigint,
    usercode varchar(50),
    secretkey varchar(200),
    toker varchar(200) UNIQUE,
    maxage integer
);

CREATE TABLE sys_user (
    id bigint PRIMARY KEY DEFAULT getid(),
    code varchar(50),
    name varchar(100),
    age integer,
    isdelete boolean DEFAULT false,
    inputer varchar(50),
    inputtime timestamp,
    updater varchar(50),
    updatetime timestamp
);

CREATE TABLE sys_log (
    id bigint PRIMARY KEY DEFAULT getid(),
    logtime timestamp,
    logdesc text,
    refid bigint
);

-- the text of a query over the table giving, for each row, a column iusql with the SQL that
-- inserts the row where its id is missing and updates it where it is there; a WHERE clause may follow
CREATE FUNCTION f_dev_generate_sql_ins2upg(tblname text) RETURNS text AS $$
    SELECT format('SELECT format(%L, %s) AS iusql FROM %I',
        format('INSERT INTO %I (%s) VALUES (%s) ON CONFLICT (id) DO UPDATE SET %s;', tblname,
            string_agg(quote_ident(attname), ', ' ORDER BY attnum),
            string_agg('%L', ', '),
            string_agg(format('%I = EXCLUDED.%I', attname, attname), ', ' ORDER BY attnum)) || E'\n',
        string_agg(quote_ident(attname), ', ' ORDER BY attnum), tblname)
    FROM pg_attribute
    WHERE attrelid = tblname::regclass AND attnum > 0 AND NOT attisdropped
$$ LANGUAGE sql;
