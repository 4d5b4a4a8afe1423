-- Stand-in platform tables: entity metadata, users, organisations, apps, bill links and the
-- business-event centre. One naming rule: entity x is table t_x, property p is column fp.
create sequence if not exists seq_bos_id start with 100000;

create table if not exists t_bos_entitymeta (
  fid bigint primary key,
  fnumber varchar(100) not null unique,
  fname varchar(1000),
  ftype varchar(20) default 'bill',
  fbillnoprop varchar(50),
  fnumberprop varchar(50),
  fnameprop varchar(50),
  fmainorgprop varchar(50),
  forgfunc varchar(20),
  fappid varchar(50),
  fdbroute varchar(50),
  foperations clob
);

create table if not exists t_bos_user (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(1000),
  fenable char(1) default '1'
);

create table if not exists t_bos_org (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(1000)
);

create table if not exists t_bos_app (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(1000),
  fdbroute varchar(50)
);

create table if not exists t_botp_link (
  fid bigint primary key,
  fsrcentity varchar(100),
  fsrcid bigint,
  ftgtentity varchar(100),
  ftgtid bigint
);

-- The archive index: where archived rows of an entity went (route key), by index key and value.
create table if not exists t_bos_archiveroute (
  fid bigint primary key,
  fentity varchar(100),
  fkey varchar(100),
  fvalue varchar(200),
  froutekey varchar(100)
);

create table if not exists t_evt_event (
  fid bigint primary key,
  fnumber varchar(200),
  fname varchar(1000),
  ftype varchar(50),
  fsource varchar(50),
  fstatus char(1) default '1'
);

create table if not exists t_evt_subscription (
  fid bigint primary key,
  fnumber varchar(200),
  fevent bigint,
  feventnumber varchar(200),
  fplugin varchar(500),
  fmethod varchar(200),
  fstatus char(1) default '1'
);

create table if not exists t_evt_job (
  fid bigint primary key,
  fbizkey varchar(200),
  fbusinesskey varchar(200),
  fsrctraceid varchar(100),
  fappnumforsubapp varchar(100),
  foperation varchar(100),
  fentitynumber varchar(100),
  fdbroute varchar(50),
  fparams clob,
  fvariables clob,
  fstate varchar(20),
  fresult clob,
  fcreatedate timestamp
);
