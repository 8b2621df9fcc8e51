-- Server_Enabled holds Y (enabled) or N
CREATE TABLE T_LB_Server (
	Server_Id INT NOT NULL PRIMARY KEY,
	Server_Name VARCHAR(64) NOT NULL,
	Server_URL VARCHAR(128) NOT NULL,
	Server_Port INT NOT NULL,
	Server_Quota INT,
	Server_ModuleId VARCHAR(32) NOT NULL,
	Server_ModuleName VARCHAR(64),
	Server_GroupId INT NOT NULL,
	Server_Enabled CHAR(1) NOT NULL,
	Server_SyncMode VARCHAR(16),
	Server_SyncNum INT
);
