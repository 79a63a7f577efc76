-- The venue's root database (db.sqlite in the root zip), as the map module's DataManager reads it.
-- [host] is replaced with the map stand-in's address when the zip is built.
CREATE TABLE system (ver REAL);
INSERT INTO system VALUES (1);
CREATE TABLE tbl_language (vchLangCode TEXT, vchLangName TEXT, intIndex INTEGER);
INSERT INTO tbl_language VALUES ('en', 'English', 0), ('zh', '中文', 1);
CREATE TABLE tbl_building (intBuildingID INTEGER PRIMARY KEY, dblVersion REAL, intTrafficFlow INTEGER, intAscending INTEGER, vchBuildingFile TEXT);
INSERT INTO tbl_building VALUES (1, 1, 0, 1, '[host]building_1.zip');
CREATE TABLE tbl_building_lang (intBuildingID INTEGER, vchLangCode TEXT, vchName TEXT);
INSERT INTO tbl_building_lang VALUES (1, 'en', 'Nangang Hall 1'), (1, 'zh', '南港一館');
CREATE TABLE tbl_floor (intFloorID INTEGER PRIMARY KEY, intBuildingID INTEGER, intMap1000Width INTEGER, intMap1000Height INTEGER, dblNorth NUMERIC, intAscending INTEGER, vchMapPrefix TEXT);
INSERT INTO tbl_floor VALUES (101, 1, 2000, 1200, 0, 1, '1F'), (102, 1, 2000, 1200, 0, 2, '2F');
CREATE TABLE tbl_floor_lang (intFloorID INTEGER, vchLangCode TEXT, vchName TEXT);
INSERT INTO tbl_floor_lang VALUES (101, 'en', '1F'), (101, 'zh', '一樓'), (102, 'en', '2F'), (102, 'zh', '二樓');
CREATE TABLE tbl_exhibitors (vchExhibitorID TEXT PRIMARY KEY, vchCategoryID TEXT, intHallID INTEGER, vchLinkID TEXT, vchBoothNo TEXT, intAscending INTEGER);
INSERT INTO tbl_exhibitors VALUES ('E001', 'C1', 101, 'E001', 'A101', 1), ('E002', 'C1', 101, 'E002', 'A102', 2),
  ('E003', 'C1', 102, 'E003', 'B201', 3), ('E004', 'C1', 102, 'E004', 'B202', 4);
CREATE TABLE tbl_exhibitors_lang (vchExhibitorID TEXT, vchLangCode TEXT, vchName TEXT);
INSERT INTO tbl_exhibitors_lang VALUES ('E001', 'en', 'Acme Machinery'), ('E001', 'zh', '艾克機械'),
  ('E002', 'en', 'Bolt Robotics'), ('E002', 'zh', '博特機器人'), ('E003', 'en', 'Crane Optics'), ('E003', 'zh', '克蘭光學'),
  ('E004', 'en', 'Delta Devices'), ('E004', 'zh', '德爾塔裝置');
CREATE TABLE tbl_exhibitors_category (vchCategoryID TEXT, vchLangCode TEXT, vchCategoryName TEXT);
INSERT INTO tbl_exhibitors_category VALUES ('C1', 'en', 'Machinery'), ('C1', 'zh', '機械');
CREATE TABLE tbl_facility (intFacilityID INTEGER PRIMARY KEY, intCategory INTEGER, vchIcon TEXT);
INSERT INTO tbl_facility VALUES (1, 1, 'icons/toilet.png'), (2, 2, 'icons/info.png'), (3, 3, 'icons/lift.png'), (4, 3, 'icons/lift.png');
CREATE TABLE tbl_facility_position (intFacilityID INTEGER, intHallID INTEGER, fltX REAL, fltY REAL, fltScaleX REAL, fltScaleY REAL, fltWeight REAL, fltHeight REAL);
INSERT INTO tbl_facility_position VALUES (1, 101, 1500, 100, 1, 1, 80, 80), (2, 102, 1500, 100, 1, 1, 80, 80),
  (3, 101, 1900, 1000, 1, 1, 80, 80), (4, 102, 1900, 1000, 1, 1, 80, 80);
CREATE TABLE tbl_facility_lang (intFacilityID INTEGER, vchLangCode TEXT, vchName TEXT);
INSERT INTO tbl_facility_lang VALUES (1, 'en', 'Toilets'), (1, 'zh', '洗手間'), (2, 'en', 'Information'), (2, 'zh', '服務台'),
  (3, 'en', 'Lift'), (3, 'zh', '電梯'), (4, 'en', 'Lift'), (4, 'zh', '電梯');
CREATE TABLE tbl_beacon (intBeaconID INTEGER PRIMARY KEY, vchUUID TEXT, intMajorID INTEGER, intMinorID INTEGER, intX REAL, intY REAL, intZ REAL, intStatus INTEGER, intSx INTEGER, intSy INTEGER, intFloorID INTEGER);
INSERT INTO tbl_beacon VALUES
  (1, 'FDA50693-A4E2-4FB1-AFCF-C6EB07647825', 1, 1, 300, 100, 0, 1, 0, 0, 101),
  (2, 'FDA50693-A4E2-4FB1-AFCF-C6EB07647825', 1, 2, 1000, 600, 0, 1, 0, 0, 101),
  (3, 'FDA50693-A4E2-4FB1-AFCF-C6EB07647825', 1, 3, 1700, 1100, 0, 1, 0, 0, 101),
  (4, 'FDA50693-A4E2-4FB1-AFCF-C6EB07647825', 1, 4, 300, 100, 0, 1, 0, 0, 102),
  (5, 'FDA50693-A4E2-4FB1-AFCF-C6EB07647825', 1, 5, 1000, 600, 0, 1, 0, 0, 102),
  (6, 'FDA50693-A4E2-4FB1-AFCF-C6EB07647825', 1, 6, 1700, 1100, 0, 1, 0, 0, 102);
CREATE TABLE tbl_beacon_group (intBeaconID INTEGER, intGroupID INTEGER);
