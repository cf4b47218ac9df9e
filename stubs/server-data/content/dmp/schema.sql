-- Content database schema: the tables and columns the app queries (com/syvirex/dmp/**).
-- Document ids: document.document_id is the id within its type; article/image/calculator ids are
-- packed as (type << 24) | document_id, type 1 = article, 2 = image, 3 = calculator.
-- article.body holds HTML here; the server stores it zlib-deflated in the full database and as a
-- one-byte placeholder in the lite database (the app then asks the document service for it).
-- The concordance tables are filled by the server from the titles and bodies.
CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL);
CREATE TABLE assets (category INTEGER NOT NULL, asset_id TEXT NOT NULL, size INTEGER NOT NULL,
    did_finish_download INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (category, asset_id));
CREATE TABLE document (document_id INTEGER NOT NULL, type INTEGER NOT NULL, syvirex_id TEXT NOT NULL,
    PRIMARY KEY (type, document_id));
CREATE TABLE article_types (article_type_id INTEGER PRIMARY KEY, pubtype TEXT NOT NULL, label TEXT NOT NULL,
    template TEXT NOT NULL);
CREATE TABLE article (article_id INTEGER PRIMARY KEY, article_type_id INTEGER NOT NULL, title TEXT NOT NULL,
    topic_leader_text TEXT, body BLOB);
CREATE TABLE article_images (article_id INTEGER NOT NULL, image_id INTEGER NOT NULL, full_filename TEXT NOT NULL,
    thumbnail_filename TEXT, PRIMARY KEY (article_id, image_id));
CREATE TABLE article_section_anchor (article_id INTEGER NOT NULL, anchor_id INTEGER NOT NULL,
    anchor_name TEXT NOT NULL, PRIMARY KEY (article_id, anchor_id));
CREATE TABLE article_full_section (article_id INTEGER NOT NULL, index_id INTEGER NOT NULL,
    anchor_id INTEGER NOT NULL, title TEXT NOT NULL, PRIMARY KEY (article_id, index_id));
CREATE TABLE article_key_section (article_id INTEGER NOT NULL, index_id INTEGER NOT NULL,
    anchor_id INTEGER NOT NULL, title TEXT NOT NULL, PRIMARY KEY (article_id, index_id));
CREATE TABLE image (image_id INTEGER PRIMARY KEY, title TEXT NOT NULL, description TEXT, copyright TEXT,
    full_filename TEXT NOT NULL, thumbnail_filename TEXT, source TEXT);
CREATE TABLE calculator (calculator_id INTEGER PRIMARY KEY, title TEXT NOT NULL, filename TEXT NOT NULL,
    description TEXT);
CREATE TABLE categories (category_id INTEGER PRIMARY KEY, parent_id INTEGER NOT NULL, identifier TEXT,
    title TEXT NOT NULL);
CREATE TABLE category_documents (parent_id INTEGER NOT NULL, document_id TEXT NOT NULL,
    PRIMARY KEY (parent_id, document_id));
CREATE TABLE concordance_wordmap (word_id INTEGER PRIMARY KEY, word TEXT NOT NULL UNIQUE,
    title_count INTEGER NOT NULL);
CREATE TABLE concordance_docmap (word_id INTEGER NOT NULL, document_id INTEGER NOT NULL,
    title_count INTEGER NOT NULL, body_count INTEGER NOT NULL, PRIMARY KEY (word_id, document_id));
CREATE TABLE word_synonyms (word TEXT NOT NULL, synonym TEXT NOT NULL, word_id INTEGER, synonym_word_id INTEGER,
    PRIMARY KEY (word, synonym));
CREATE TABLE search (id INTEGER PRIMARY KEY AUTOINCREMENT, phrase TEXT NOT NULL);
CREATE TABLE search_results (search_id INTEGER NOT NULL, ordinal INTEGER NOT NULL, document_id INTEGER NOT NULL,
    type INTEGER NOT NULL, PRIMARY KEY (search_id, ordinal));
CREATE TABLE search_result_sections (search_id INTEGER NOT NULL, document_id INTEGER NOT NULL,
    ordinal INTEGER NOT NULL, path TEXT NOT NULL, anchor TEXT NOT NULL, PRIMARY KEY (search_id, document_id, ordinal));
CREATE TABLE search_language (code TEXT PRIMARY KEY, language TEXT NOT NULL, placeholder TEXT NOT NULL,
    sort INTEGER NOT NULL);
