-- Hall 1's building database (PerfectMap.sqlite in building_1.zip). tbl_road's rows, the walking grid,
-- are added from floor_<id>.txt when the zip is built.
CREATE TABLE system (ver REAL);
INSERT INTO system VALUES (1);
CREATE TABLE tbl_language (vchLangCode TEXT, vchLangName TEXT, intIndex INTEGER);
INSERT INTO tbl_language VALUES ('en', 'English', 0), ('zh', '中文', 1);
CREATE TABLE tbl_road (_id INTEGER PRIMARY KEY, HallID INTEGER, xRow INTEGER, yCol INTEGER, Type INTEGER, Booth_NO TEXT, TopX REAL, TopY REAL, BottomX REAL, BottomY REAL);
CREATE TABLE tbl_road_traffic (_id INTEGER, intTrafficType INTEGER);
