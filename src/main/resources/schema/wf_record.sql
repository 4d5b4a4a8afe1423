-- Records: attachments added with a comment (JSON list of name, url, size).
alter table t_wf_hicomment add column if not exists fattachments clob;
