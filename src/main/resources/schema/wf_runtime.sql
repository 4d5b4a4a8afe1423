alter table t_wf_actinst add column if not exists fentertype varchar(20);
alter table t_wf_hiactinst add column if not exists fentertype varchar(20);
alter table t_wf_job add column if not exists fbillno varchar(200);
create table if not exists t_wf_ruletaskrelation (
  fid bigint primary key,
  ftaskid bigint,
  fuserid bigint,
  ftype varchar(50),
  fcreatedate timestamp default current_timestamp
);
