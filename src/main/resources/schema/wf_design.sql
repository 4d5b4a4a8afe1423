-- Design: bill summary configurations (a summary entity built from a bill's fields by a template).
create table if not exists t_wf_billsummarycfg (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(2000),
  fentitynumber varchar(100),
  fsummarytplid varchar(100)
);
