-- Schema of the template database gamestats.sqlite (agent tables are added at start by FolderStructureAndDbFile).
CREATE TABLE sessiontable (id INTEGER PRIMARY KEY, gamesession TEXT, created TEXT, updated TEXT,
  column0 TEXT, column1 TEXT, column2 TEXT, column3 TEXT, column4 TEXT, column5 TEXT, column6 TEXT, column7 TEXT, column8 TEXT, column9 TEXT, column10 TEXT, column11 TEXT, column12 TEXT, column13 TEXT, column14 TEXT, column15 TEXT, column16 TEXT, column17 TEXT, column18 TEXT, column19 TEXT, column20 TEXT, column21 TEXT, column22 TEXT, column23 TEXT);
CREATE TABLE spieler (id INTEGER PRIMARY KEY, name TEXT, vorname TEXT, nickname TEXT,
  fk_spielgruppe INTEGER, created TEXT, updated TEXT, deleted INTEGER DEFAULT 0);
-- One row per session and named player column: the header name and the final total of the sum row.
CREATE VIEW HeaderResult AS
SELECT h.gamesession, TRIM(h.column1) AS Spieler, CAST(TRIM(r.column1) AS INTEGER) AS Result
FROM sessiontable h
JOIN sessiontable r ON r.gamesession = h.gamesession AND TRIM(r.column0) = 'Ʃ'
WHERE TRIM(h.column0) = 'Nr'
  AND TRIM(COALESCE(h.column1, '')) <> ''
  AND UPPER(TRIM(h.column1)) <> 'SP1'
UNION ALL
SELECT h.gamesession, TRIM(h.column2) AS Spieler, CAST(TRIM(r.column2) AS INTEGER) AS Result
FROM sessiontable h
JOIN sessiontable r ON r.gamesession = h.gamesession AND TRIM(r.column0) = 'Ʃ'
WHERE TRIM(h.column0) = 'Nr'
  AND TRIM(COALESCE(h.column2, '')) <> ''
  AND UPPER(TRIM(h.column2)) <> 'SP2'
UNION ALL
SELECT h.gamesession, TRIM(h.column3) AS Spieler, CAST(TRIM(r.column3) AS INTEGER) AS Result
FROM sessiontable h
JOIN sessiontable r ON r.gamesession = h.gamesession AND TRIM(r.column0) = 'Ʃ'
WHERE TRIM(h.column0) = 'Nr'
  AND TRIM(COALESCE(h.column3, '')) <> ''
  AND UPPER(TRIM(h.column3)) <> 'SP3'
UNION ALL
SELECT h.gamesession, TRIM(h.column4) AS Spieler, CAST(TRIM(r.column4) AS INTEGER) AS Result
FROM sessiontable h
JOIN sessiontable r ON r.gamesession = h.gamesession AND TRIM(r.column0) = 'Ʃ'
WHERE TRIM(h.column0) = 'Nr'
  AND TRIM(COALESCE(h.column4, '')) <> ''
  AND UPPER(TRIM(h.column4)) <> 'SP4'
UNION ALL
SELECT h.gamesession, TRIM(h.column5) AS Spieler, CAST(TRIM(r.column5) AS INTEGER) AS Result
FROM sessiontable h
JOIN sessiontable r ON r.gamesession = h.gamesession AND TRIM(r.column0) = 'Ʃ'
WHERE TRIM(h.column0) = 'Nr'
  AND TRIM(COALESCE(h.column5, '')) <> ''
  AND UPPER(TRIM(h.column5)) <> 'SP5'
UNION ALL
SELECT h.gamesession, TRIM(h.column6) AS Spieler, CAST(TRIM(r.column6) AS INTEGER) AS Result
FROM sessiontable h
JOIN sessiontable r ON r.gamesession = h.gamesession AND TRIM(r.column0) = 'Ʃ'
WHERE TRIM(h.column0) = 'Nr'
  AND TRIM(COALESCE(h.column6, '')) <> ''
  AND UPPER(TRIM(h.column6)) <> 'SP6'
UNION ALL
SELECT h.gamesession, TRIM(h.column7) AS Spieler, CAST(TRIM(r.column7) AS INTEGER) AS Result
FROM sessiontable h
JOIN sessiontable r ON r.gamesession = h.gamesession AND TRIM(r.column0) = 'Ʃ'
WHERE TRIM(h.column0) = 'Nr'
  AND TRIM(COALESCE(h.column7, '')) <> ''
  AND UPPER(TRIM(h.column7)) <> 'SP7';
