INSERT INTO greeting (id, text) VALUES (1, 'hello');
INSERT INTO greeting (id, text) VALUES (2, 'bye from ${environment}');
