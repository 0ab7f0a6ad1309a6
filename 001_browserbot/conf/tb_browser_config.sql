-- Browser configuration read from <libdir>/te-browserbot.sqlite; only the first row is used.
CREATE TABLE tb_browser_config (
    flag_ignore_cert_errors INTEGER NOT NULL DEFAULT 0,
    flag_enable_cache INTEGER NOT NULL DEFAULT 0
);
INSERT INTO tb_browser_config VALUES (0, 0);
