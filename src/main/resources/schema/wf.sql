-- The workflow engine's tables. Entity wf_x is table t_wf_x, property p is column fp, fid is the key.
-- Multi-language texts are JSON in VARCHAR(2000) (CLOB when long), booleans CHAR(1) '1'/'0'.

-- Design: models, their resources, deployments and the definitions published from them.
create table if not exists t_wf_model (
  fid bigint primary key,
  fkey varchar(100),
  fname varchar(2000),
  fdescription varchar(2000),
  ftype varchar(50) default 'AuditFlow',
  fentrabill varchar(100),
  fentrabillname varchar(2000),
  foperation varchar(100),
  fapplicationid varchar(100),
  fprocesscategoryid bigint default 0,
  forgunitid bigint default 0,
  fversion varchar(50),
  fcreatorid bigint,
  fcreatedate timestamp default current_timestamp,
  fmodifierid bigint,
  fmodifydate timestamp
);

create table if not exists t_wf_resource (
  fid bigint primary key,
  fmodelid bigint,
  fdeploymentid bigint,
  ftype varchar(50),
  fname varchar(200),
  fdata clob
);

create table if not exists t_wf_deployment (
  fid bigint primary key,
  fkey varchar(100),
  fname varchar(2000),
  fmodelid bigint,
  fcreatorid bigint,
  fdeploytime timestamp default current_timestamp
);

create table if not exists t_wf_processdefinition (
  fid bigint primary key,
  fbusinessid varchar(100),
  fkey varchar(100),
  fname varchar(2000),
  fdescription varchar(2000),
  fpublishname varchar(2000),
  fversion varchar(50),
  fversiondesc varchar(2000),
  fversionstate varchar(20),
  fenable varchar(20) default 'enable',
  ftype varchar(50) default 'AuditFlow',
  fentrabill varchar(100),
  fentrabillid varchar(100),
  fentrabillname varchar(2000),
  foperation varchar(100),
  forgunitid bigint default 0,
  forgviewid varchar(50),
  fapplicationid varchar(100),
  fmodelid bigint,
  fresourceid bigint,
  fdeploymentid bigint,
  fcreatorid bigint,
  fcreatedate timestamp default current_timestamp,
  fmodifierid bigint,
  fmodifydate timestamp
);

create table if not exists t_wf_processdynamicconfig (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(2000),
  fdescription varchar(2000),
  fprocessdefinitionid bigint,
  fprocessdefinitionkey varchar(100),
  fentrabill varchar(100),
  fisdefault char(1) default '0',
  fenable char(1) default '1',
  fresourceid bigint,
  fcreatorid bigint,
  fcreatedate timestamp default current_timestamp,
  fmodifierid bigint,
  fmodifydate timestamp
);

create table if not exists t_wf_processcategory (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(2000),
  fdescription varchar(2000),
  fparentid bigint default 0,
  fcreatedate timestamp default current_timestamp
);

create table if not exists t_wf_nodetemplate (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(2000),
  fdescription varchar(2000),
  ftype varchar(50),
  fenable char(1) default '1',
  fdata clob,
  fcreatedate timestamp default current_timestamp,
  fmodifydate timestamp
);

-- Runtime: executions (the root one has the process instance's id), tasks, participants, variables.
create table if not exists t_wf_execution (
  fid bigint primary key,
  fprocessinstanceid bigint,
  fparentid bigint,
  fprocessdefinitionid bigint,
  factivityid varchar(100),
  fcurrentactinstid bigint,
  fcurrenttaskid bigint,
  fbusinesskey varchar(100),
  fentitynumber varchar(100),
  fbillno varchar(200),
  fstartuserid bigint,
  fstarusernameformat varchar(2000),
  fmainorgid bigint,
  fprocesstype varchar(50),
  fisbillexecution char(1) default '0',
  fisactive char(1) default '1',
  fcreatedate timestamp default current_timestamp
);

create table if not exists t_wf_task (
  fid bigint primary key,
  fname varchar(2000),
  fsubject varchar(2000),
  fdescription varchar(2000),
  ftaskdefinitionkey varchar(100),
  fprocessdefinitionid bigint,
  fprocessinstanceid bigint,
  fexecutionid bigint,
  fparenttaskid bigint,
  fprocesstype varchar(50),
  fcategory varchar(50),
  fsource varchar(50),
  fbusinesskey varchar(100),
  fentitynumber varchar(100),
  fentityname varchar(2000),
  fbilltype varchar(100),
  fbillno varchar(200),
  fbiztraceno varchar(100),
  fduedate timestamp,
  fpriority int default 0,
  fformkey varchar(100),
  fmobileformkey varchar(100),
  fprocessingpage varchar(100),
  fprocessingmobilepage varchar(100),
  fexecutiontype varchar(50),
  fhandlestate varchar(50),
  fendtype varchar(20),
  fstarterid bigint,
  fstartname varchar(2000),
  fstartnameformat varchar(2000),
  fsenderid varchar(2000),
  fsendername varchar(2000),
  fsendernameformat varchar(2000),
  fisdisplay char(1) default '1',
  fyzjgroupid varchar(100),
  fvalidateoperation varchar(2000),
  fcontrol clob,
  fgroupnumber bigint,
  fcreatedate timestamp default current_timestamp
);

create table if not exists t_wf_participant (
  fid bigint primary key,
  ftaskid bigint,
  fprocessinstanceid bigint,
  fuserid bigint,
  ftype varchar(50) default 'participant',
  fdelegateid bigint,
  fownerid bigint,
  ftrustname varchar(2000),
  ftrustnameformat varchar(2000),
  fisdisplay char(1) default '1',
  fcreatedate timestamp default current_timestamp
);

create table if not exists t_wf_variableinstance (
  fid bigint primary key,
  fprocessinstanceid bigint,
  fexecutionid bigint,
  ftaskid bigint,
  fname varchar(255),
  ftype varchar(255),
  fvalue clob
);

create table if not exists t_wf_actinst (
  fid bigint primary key,
  fprocessinstanceid bigint,
  fexecutionid bigint,
  fprocessdefinitionid bigint,
  factivityid varchar(100),
  factivityname varchar(2000),
  factivitytype varchar(50),
  ftaskid bigint,
  fassigneeid bigint,
  fbusinesskey varchar(100),
  fentitynumber varchar(100),
  fstarttime timestamp default current_timestamp,
  fendtime timestamp,
  fentertype varchar(20)
);

create table if not exists t_wf_dynamicresource (
  fid bigint primary key,
  fprocessinstanceid bigint,
  factivityinstanceid bigint,
  factivityid varchar(100),
  fcontent clob,
  fcreatedate timestamp default current_timestamp
);

create table if not exists t_wf_auditpointinst (
  fid bigint primary key,
  fauditpointseq int,
  fprocessinstanceid bigint,
  fexecutionid bigint,
  factivityinstanceid bigint,
  ftaskid bigint,
  factid varchar(100),
  fassigneeid bigint,
  fassigneename varchar(2000),
  fentitynumber varchar(100),
  fbusinesskey varchar(100),
  ftype varchar(50),
  fcondition clob,
  fisdisplay char(1) default '1',
  fdisplayname varchar(2000),
  fdescription varchar(2000),
  fdescriptionexpression varchar(2000),
  fbusinessrule clob,
  fcheckresult varchar(50),
  ffailedreason clob,
  ffailedreasonexpression clob,
  fimmediately char(1) default '0',
  fneedmark char(1) default '0',
  fneedreason char(1) default '0',
  fcreatedate timestamp default current_timestamp
);

-- Jobs for the job executor, and the bills they concern.
create table if not exists t_wf_job (
  fid bigint primary key,
  ftype varchar(100),
  fsource varchar(100),
  fbusinesskey varchar(100),
  fentitynumber varchar(100),
  foperation varchar(100),
  fprocessdefinitionid bigint,
  fprocessdefinitionkey varchar(100),
  fprocessdefinitionversion varchar(50),
  fvariables clob,
  fstate varchar(20),
  fexception clob,
  fstarterid bigint,
  fcreatedate timestamp default current_timestamp,
  fbillno varchar(200)
);

create table if not exists t_wf_jobrecord (
  fid bigint primary key,
  fjobid bigint,
  fbusinesskey varchar(100),
  fentitynumber varchar(100),
  fstate varchar(20),
  fcreatedate timestamp default current_timestamp
);

-- History: process instances, tasks (the columns of t_wf_task and more), participants (same id as
-- the runtime link), activity instances and comments.
create table if not exists t_wf_hiprocinst (
  fid bigint primary key,
  fprocessdefinitionid bigint,
  fprocessdefinitionkey varchar(100),
  fname varchar(2000),
  fbusinesskey varchar(100),
  fentitynumber varchar(100),
  fbillno varchar(200),
  fprocesstype varchar(50),
  fstartuserid bigint,
  fstate varchar(20),
  fstarttime timestamp default current_timestamp,
  fendtime timestamp
);

create table if not exists t_wf_hitaskinst (
  fid bigint primary key,
  fname varchar(2000),
  fsubject varchar(2000),
  fdescription varchar(2000),
  ftaskdefinitionkey varchar(100),
  fprocessdefinitionid bigint,
  fprocessinstanceid bigint,
  fexecutionid bigint,
  fparenttaskid bigint,
  fprocesstype varchar(50),
  fcategory varchar(50),
  fsource varchar(50),
  fbusinesskey varchar(100),
  fentitynumber varchar(100),
  fentityname varchar(2000),
  fbilltype varchar(100),
  fbillno varchar(200),
  fbiztraceno varchar(100),
  fduedate timestamp,
  fpriority int default 0,
  fformkey varchar(100),
  fmobileformkey varchar(100),
  fprocessingpage varchar(100),
  fprocessingmobilepage varchar(100),
  fexecutiontype varchar(50),
  fhandlestate varchar(50),
  fendtype varchar(20),
  fstarterid bigint,
  fstartname varchar(2000),
  fstartnameformat varchar(2000),
  fsenderid varchar(2000),
  fsendername varchar(2000),
  fsendernameformat varchar(2000),
  fisdisplay char(1) default '1',
  fyzjgroupid varchar(100),
  fvalidateoperation varchar(2000),
  fcontrol clob,
  fgroupnumber bigint,
  fcreatedate timestamp default current_timestamp,
  fassigneeid bigint,
  fassignee varchar(2000),
  fendtime timestamp
);

create table if not exists t_wf_hiparticipant (
  fid bigint primary key,
  ftaskid bigint,
  fprocessinstanceid bigint,
  fuserid bigint,
  ftype varchar(50) default 'participant',
  fdelegateid bigint,
  fownerid bigint,
  ftrustname varchar(2000),
  ftrustnameformat varchar(2000),
  fisdisplay char(1) default '1',
  fcreatedate timestamp default current_timestamp
);

create table if not exists t_wf_hiactinst (
  fid bigint primary key,
  fprocessinstanceid bigint,
  fexecutionid bigint,
  fprocessdefinitionid bigint,
  factivityid varchar(100),
  factivityname varchar(2000),
  factivitytype varchar(50),
  ftaskid bigint,
  fassigneeid bigint,
  fbusinesskey varchar(100),
  fentitynumber varchar(100),
  fstarttime timestamp default current_timestamp,
  fendtime timestamp,
  fentertype varchar(20)
);

create table if not exists t_wf_hicomment (
  fid bigint primary key,
  ftaskid bigint,
  fprocessinstanceid bigint,
  fbusinesskey varchar(100),
  fentitynumber varchar(100),
  factivityid varchar(100),
  factivityname varchar(2000),
  fuserid bigint,
  fusername varchar(2000),
  fmessage clob,
  fdecision varchar(100),
  fresult varchar(100),
  fresultname varchar(2000),
  ftype varchar(50),
  ftime timestamp default current_timestamp,
  fattachments clob
);

-- Task handling: operation logs, transfer logs, task centre rules and delegations.
create table if not exists t_wf_operationlog (
  fid bigint primary key,
  ftype varchar(50),
  ftaskid bigint,
  fprocinstid bigint,
  fprocdefid bigint,
  fbusinesskey varchar(100),
  fbillno varchar(200),
  factivityid varchar(100),
  factivityname varchar(2000),
  fownerid bigint,
  fowner varchar(2000),
  fassigneeid varchar(2000),
  fassignee varchar(2000),
  fopinion clob,
  fnopinion clob,
  fcreatedate timestamp default current_timestamp
);

create table if not exists t_wf_taskhandlelog (
  fid bigint primary key,
  ftaskid bigint,
  ftype varchar(50),
  fisadminforward char(1) default '0',
  fassigneeid bigint,
  fownerid bigint,
  fopinion clob,
  fcreatedate timestamp default current_timestamp
);

create table if not exists t_wf_taskcenterrule (
  fid bigint primary key,
  fuserid bigint,
  fname varchar(2000),
  factivitstate varchar(20) default 'enable',
  fexpression clob,
  foperationmetas clob,
  fcreatedate timestamp default current_timestamp
);

-- A delegation not bound to a node has node id ' ', to a process definition id 0, to a bill type
-- bill id ' '. It applies from its start day to its end day.
create table if not exists t_wf_delegatesetting (
  fid bigint primary key,
  fassignorid bigint,
  ftrusteeid bigint,
  fdelegateexpression clob,
  freceivetodotask char(1) default '1',
  fprocessdefinitionid bigint default 0,
  fdelegatenodeid varchar(100) default ' ',
  fentrabillid varchar(100) default ' ',
  fenable char(1) default '1',
  fstartdate timestamp not null,
  fenddate timestamp not null,
  fcreatorid bigint,
  fcreatedate timestamp default current_timestamp
);

-- Workflow roles and their users.
create table if not exists t_wf_role (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(2000),
  fdescription varchar(2000),
  fenable char(1) default '1',
  fcreatorid bigint,
  fcreatedate timestamp default current_timestamp,
  fmodifydate timestamp
);

create table if not exists t_wf_roleentry (
  fid bigint primary key,
  froleid bigint,
  fuserid bigint,
  forgid bigint,
  fseq int default 0
);

-- Tasks recorded by task-centre rules and folders.
create table if not exists t_wf_ruletaskrelation (
  fid bigint primary key,
  ftaskid bigint,
  fuserid bigint,
  ftype varchar(50),
  fruleid bigint,
  fcreatedate timestamp default current_timestamp
);

-- The fixed free-flow definition: a free flow started without a definition of its own runs under it,
-- its path kept as the instance's dynamic resource.
insert into t_wf_resource (fid, ftype, fname, fdata) values (886006942529487871, 'graph_json', 'freeflow',
  '{"process":{"id":"freeflow","name":"freeflow","flowElements":[{"type":"StartEvent","id":"start"},{"type":"EndEvent","id":"end"},{"type":"SequenceFlow","id":"start_end","sourceRef":"start","targetRef":"end"}]}}');
insert into t_wf_processdefinition (fid, fkey, fname, fversion, fenable, ftype, fresourceid)
  values (886006942529487872, 'freeflow', '{"zh_CN":"freeflow"}', '1', 'enable', 'AuditFlow', 886006942529487871);

-- Design: bill summary configurations (a summary entity built from a bill's fields by a template).
create table if not exists t_wf_billsummarycfg (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(2000),
  fentitynumber varchar(100),
  fsummarytplid varchar(100)
);
