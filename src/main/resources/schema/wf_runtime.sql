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

-- The fixed free-flow definition: a free flow started without a definition of its own runs under it,
-- its path kept as the instance's dynamic resource.
insert into t_wf_resource (fid, ftype, fname, fdata) values (886006942529487871, 'graph_json', 'freeflow',
  '{"process":{"id":"freeflow","name":"freeflow","flowElements":[{"type":"StartEvent","id":"start"},{"type":"EndEvent","id":"end"},{"type":"SequenceFlow","id":"start_end","sourceRef":"start","targetRef":"end"}]}}');
insert into t_wf_processdefinition (fid, fkey, fname, fversion, fenable, ftype, fresourceid)
  values (886006942529487872, 'freeflow', '{"zh_CN":"freeflow"}', '1', 'enable', 'AuditFlow', 886006942529487871);
