-- Version 2026.12.01: a new topic (Bronchiolitis), a revised Atrial Fibrillation management
-- section and a key section of Heart Failure removed.
INSERT INTO document (document_id, type, syvirex_id) VALUES (6, 1, 'T900006');
INSERT INTO article (article_id, article_type_id, title, topic_leader_text, body) VALUES
  ((1 << 24) | 6, 1, 'Bronchiolitis',
   'Viral lower respiratory tract infection in infants and young children.',
   '<h2 id="overview">Overview</h2><p>Bronchiolitis is most often caused by respiratory syncytial virus (RSV).</p>'
   || '<h2 id="management">Management</h2><p>Supportive care with hydration and supplemental oxygen when saturation is persistently below 90%.</p>');
INSERT INTO article_section_anchor (article_id, anchor_id, anchor_name) VALUES
  ((1 << 24) | 6, 1, 'overview'), ((1 << 24) | 6, 2, 'management');
INSERT INTO article_full_section (article_id, index_id, anchor_id, title) VALUES
  ((1 << 24) | 6, 1, 1, 'Overview'), ((1 << 24) | 6, 2, 2, 'Management');
INSERT INTO article_key_section (article_id, index_id, anchor_id, title) VALUES ((1 << 24) | 6, 1, 2, 'Management');
INSERT INTO category_documents (parent_id, document_id) VALUES (31, 't900006');

UPDATE article SET body = replace(body, 'consider rhythm control in selected patients.',
  'consider early rhythm control in patients with recently diagnosed AF and cardiovascular risk factors.')
  WHERE article_id = (1 << 24) | 1;
DELETE FROM article_key_section WHERE article_id = (1 << 24) | 2;
