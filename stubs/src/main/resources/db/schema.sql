-- Stand-in for the host platform (kd.bos): its org structure table, the orgs of each org view.
CREATE TABLE IF NOT EXISTS t_org_structure (fviewid BIGINT, forgid BIGINT, fisctrlunit CHAR(1));
