-- Task collaboration: a task may be suspended ('1') and activated again ('0').
alter table t_wf_task add column if not exists fsuspensionstate char(1) default '0';
