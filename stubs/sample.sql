CREATE TABLE IF NOT EXISTS T_BD_MATERIAL (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR, FNAME VARCHAR, FMODEL VARCHAR, FSTATUS VARCHAR);
MERGE INTO T_BD_MATERIAL KEY (FID) VALUES (1, 'M001', 'Steel plate', '2mm', 'C'), (2, 'M002', 'Copper wire', '1.5mm', 'C'),
    (3, '', NULL, ' ', 'A'), (5, 'M005', 'Hex bolt', 'M8x40', 'C'), (8, 'M008', 'Gear oil', NULL, 'B');
MERGE INTO T_BD_VEC_CONFIG KEY (FID) VALUES (100, 'bd_material', 'bd_material_vec', 2, FALSE);
MERGE INTO T_BD_VEC_CONFIG_FGENTRY KEY (FENTRYID) VALUES (101, 100, 'basic', 'number,name', FALSE), (102, 100, 'spec', 'name,model', FALSE);
