UPDATE version SET version = '1.1.0';
