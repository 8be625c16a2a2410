-- Schema of trakbaby.db (version 1). The app creates these tables; SQLiteManager reads them by column position.
-- settings: three rows in this order, the value in column 1: vibration ("True"/"False"), flash ("True"/"False"), the alarm name.
CREATE TABLE settings (name TEXT NOT NULL, value TEXT NOT NULL);
-- seats: id in column 0, name in column 1, address in column 3 ("connecting" for a seat not paired yet).
CREATE TABLE seats (id INTEGER PRIMARY KEY, name TEXT NOT NULL, type TEXT, address TEXT NOT NULL);
-- keychain: the address in column 1.
CREATE TABLE keychain (id INTEGER PRIMARY KEY, address TEXT NOT NULL);
-- pushsubscriber: a device token in column 1, for the remote notifications.
CREATE TABLE pushsubscriber (id INTEGER PRIMARY KEY, token TEXT NOT NULL);
