CREATE TABLE version (
  version VARCHAR(255) NOT NULL
);

INSERT INTO version (version) VALUES ('1.1.0');
