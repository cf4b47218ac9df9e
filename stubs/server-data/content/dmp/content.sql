-- Content of version 2026.11.02: a few topics in three specialties, a drug monograph, a calculator
-- and an image. Bodies are HTML (see schema.sql for how the server stores them).
INSERT INTO metadata (key, value) VALUES ('image-table-supports-source-field', '1');
INSERT INTO metadata (key, value) VALUES ('content-name', 'DynaMed');

INSERT INTO article_types (article_type_id, pubtype, label, template) VALUES
  (1, 'condition', 'Condition', 'article'),
  (2, 'drug', 'Drug Monograph', 'article');

INSERT INTO document (document_id, type, syvirex_id) VALUES
  (1, 1, 'T900001'), (2, 1, 'T900002'), (3, 1, 'T900003'), (4, 1, 'T900004'), (5, 1, 'D900005'),
  (1, 2, 'I900301'),
  (1, 3, 'C900201');

INSERT INTO article (article_id, article_type_id, title, topic_leader_text, body) VALUES
  ((1 << 24) | 1, 1, 'Atrial Fibrillation',
   'Supraventricular arrhythmia with uncoordinated atrial activation and irregular ventricular response.',
   '<h2 id="overview">Overview</h2><p>Atrial fibrillation (AF) is the most common sustained arrhythmia in adults; prevalence rises with age.</p>'
   || '<h2 id="diagnosis">Diagnosis</h2><p>Confirm with 12-lead ECG showing irregularly irregular RR intervals and absent P waves.</p>'
   || '<p><img id="33554433" src="afib-ecg.svg" alt="ECG in atrial fibrillation"/></p>'
   || '<h2 id="management">Management</h2><p>Assess stroke risk with the CHA2DS2-VASc score and start anticoagulation when indicated. '
   || 'Use rate control with beta blockers or nondihydropyridine calcium channel blockers; consider rhythm control in selected patients.</p>'),
  ((1 << 24) | 2, 1, 'Heart Failure with Reduced Ejection Fraction',
   'Clinical syndrome of heart failure with left ventricular ejection fraction of 40% or less.',
   '<h2 id="overview">Overview</h2><p>Heart failure with reduced ejection fraction (HFrEF) is defined by symptoms of heart failure and LVEF of 40% or less.</p>'
   || '<h2 id="diagnosis">Diagnosis</h2><p>Measure natriuretic peptides and obtain transthoracic echocardiography.</p>'
   || '<h2 id="management">Management</h2><p>Guideline-directed medical therapy includes an ARNI or ACE inhibitor, a beta blocker, a mineralocorticoid receptor antagonist and an SGLT2 inhibitor.</p>'),
  ((1 << 24) | 3, 1, 'Community-Acquired Pneumonia in Adults',
   'Acute infection of the pulmonary parenchyma acquired outside the hospital.',
   '<h2 id="overview">Overview</h2><p>Community-acquired pneumonia (CAP) is a leading infectious cause of hospitalization.</p>'
   || '<h2 id="diagnosis">Diagnosis</h2><p>Suspect pneumonia with cough, fever and new infiltrate on chest radiograph.</p>'
   || '<h2 id="management">Management</h2><p>For outpatients without comorbidities, amoxicillin or doxycycline is recommended.</p>'),
  ((1 << 24) | 4, 1, 'Acute Otitis Media in Children',
   'Acute inflammation of the middle ear with effusion and rapid onset of signs and symptoms.',
   '<h2 id="overview">Overview</h2><p>Acute otitis media (AOM) is common in children aged 6 to 24 months.</p>'
   || '<h2 id="diagnosis">Diagnosis</h2><p>Diagnose with moderate to severe bulging of the tympanic membrane or new otorrhea.</p>'
   || '<h2 id="management">Management</h2><p>High-dose amoxicillin is first-line therapy; observation may be offered in selected children.</p>'),
  ((1 << 24) | 5, 2, 'Amoxicillin',
   'Aminopenicillin antibiotic.',
   '<h2 id="dosing">Dosing</h2><p>Adults: 500 mg orally every 8 hours or 875 mg every 12 hours. Children: 80 to 90 mg/kg/day divided every 12 hours for acute otitis media.</p>'
   || '<h2 id="adverse-effects">Adverse Effects</h2><p>Diarrhea, rash and, rarely, anaphylaxis.</p>'
   || '<h2 id="contraindications">Contraindications</h2><p>History of serious hypersensitivity to beta-lactam antibiotics.</p>');

INSERT INTO article_section_anchor (article_id, anchor_id, anchor_name) VALUES
  ((1 << 24) | 1, 1, 'overview'), ((1 << 24) | 1, 2, 'diagnosis'), ((1 << 24) | 1, 3, 'management'),
  ((1 << 24) | 2, 1, 'overview'), ((1 << 24) | 2, 2, 'diagnosis'), ((1 << 24) | 2, 3, 'management'),
  ((1 << 24) | 3, 1, 'overview'), ((1 << 24) | 3, 2, 'diagnosis'), ((1 << 24) | 3, 3, 'management'),
  ((1 << 24) | 4, 1, 'overview'), ((1 << 24) | 4, 2, 'diagnosis'), ((1 << 24) | 4, 3, 'management'),
  ((1 << 24) | 5, 1, 'dosing'), ((1 << 24) | 5, 2, 'adverse-effects'), ((1 << 24) | 5, 3, 'contraindications');

INSERT INTO article_full_section (article_id, index_id, anchor_id, title) VALUES
  ((1 << 24) | 1, 1, 1, 'Overview'), ((1 << 24) | 1, 2, 2, 'Diagnosis'), ((1 << 24) | 1, 3, 3, 'Management'),
  ((1 << 24) | 2, 1, 1, 'Overview'), ((1 << 24) | 2, 2, 2, 'Diagnosis'), ((1 << 24) | 2, 3, 3, 'Management'),
  ((1 << 24) | 3, 1, 1, 'Overview'), ((1 << 24) | 3, 2, 2, 'Diagnosis'), ((1 << 24) | 3, 3, 3, 'Management'),
  ((1 << 24) | 4, 1, 1, 'Overview'), ((1 << 24) | 4, 2, 2, 'Diagnosis'), ((1 << 24) | 4, 3, 3, 'Management'),
  ((1 << 24) | 5, 1, 1, 'Dosing'), ((1 << 24) | 5, 2, 2, 'Adverse Effects'), ((1 << 24) | 5, 3, 3, 'Contraindications');

INSERT INTO article_key_section (article_id, index_id, anchor_id, title) VALUES
  ((1 << 24) | 1, 1, 3, 'Management'),
  ((1 << 24) | 2, 1, 3, 'Management'),
  ((1 << 24) | 3, 1, 3, 'Management'),
  ((1 << 24) | 4, 1, 3, 'Management'),
  ((1 << 24) | 5, 1, 1, 'Dosing');

INSERT INTO image (image_id, title, description, copyright, full_filename, thumbnail_filename, source) VALUES
  ((2 << 24) | 1, 'ECG in Atrial Fibrillation', 'Irregularly irregular rhythm without discernible P waves.',
   'Illustration for the replacement content server', 'afib-ecg.svg', 'afib-ecg.svg', 'Replacement server data');

INSERT INTO article_images (article_id, image_id, full_filename, thumbnail_filename) VALUES
  ((1 << 24) | 1, (2 << 24) | 1, 'afib-ecg.svg', 'afib-ecg.svg');

INSERT INTO calculator (calculator_id, title, filename, description) VALUES
  ((3 << 24) | 1, 'CHA2DS2-VASc Score', 'cha2ds2-vasc',
   'Estimates annual stroke risk in patients with atrial fibrillation.');

INSERT INTO categories (category_id, parent_id, identifier, title) VALUES
  (1, 0, 'specialty-cardiology', 'Cardiology'),
  (2, 0, 'specialty-infectious-disease', 'Infectious Disease'),
  (3, 0, 'specialty-pediatrics', 'Pediatrics'),
  (4, 0, 'specialty-emergency-medicine', 'Emergency Medicine'),
  (11, 1, 'cardiology-arrhythmias', 'Arrhythmias'),
  (12, 1, 'cardiology-heart-failure', 'Heart Failure'),
  (21, 2, 'infectious-disease-respiratory', 'Respiratory Infections'),
  (31, 3, 'pediatrics-ent', 'Ear, Nose and Throat');

INSERT INTO category_documents (parent_id, document_id) VALUES
  (11, 't900001'), (12, 't900002'), (21, 't900003'), (31, 't900004'), (4, 't900001'), (4, 't900003');

INSERT INTO word_synonyms (word, synonym) VALUES
  ('af', 'fibrillation'), ('hfref', 'failure'), ('cap', 'pneumonia'), ('aom', 'otitis');

INSERT INTO search (id, phrase) VALUES (1, 'atrial fibrillation'), (2, 'pneumonia'), (3, 'amoxicillin');
INSERT INTO search_results (search_id, ordinal, document_id, type) VALUES
  (1, 1, 1, 1), (2, 1, 3, 1), (3, 1, 5, 1), (3, 2, 4, 1), (3, 3, 3, 1);
INSERT INTO search_result_sections (search_id, document_id, ordinal, path, anchor) VALUES
  (1, 1, 1, '["Management"]', 'management'),
  (3, 4, 1, '["Management"]', 'management');

INSERT INTO search_language (code, language, placeholder, sort) VALUES
  ('en', 'English', 'Search DynaMed', 1),
  ('es', 'Español', 'Buscar en DynaMed', 2);

-- Browse, drugs and calculators (ids 100-199): the root of the specialties tree that the home
-- screen's Specialties button opens by its identifier (category 0, the parent of the specialties),
-- a second drug monograph for the Drugs A-Z list, and a calculator laid out as the app reads
-- calculators (calculator/resources/<filename>.htm in the calculator assets).
INSERT INTO categories (category_id, parent_id, identifier, title) VALUES (0, -1, 'specialties', 'Specialties');
INSERT INTO document (document_id, type, syvirex_id) VALUES (100, 1, 'D900100'), (100, 3, 'C900100');
INSERT INTO article (article_id, article_type_id, title, topic_leader_text, body) VALUES
  ((1 << 24) | 100, 2, 'Ondansetron', 'Serotonin 5-HT3 receptor antagonist antiemetic.',
   '<h2 id="dosing">Dosing</h2><p>Postoperative nausea and vomiting: 4 mg IV once. Chemotherapy-induced emesis: 8 mg orally 30 minutes before chemotherapy.</p>');
INSERT INTO article_section_anchor (article_id, anchor_id, anchor_name) VALUES ((1 << 24) | 100, 1, 'dosing');
INSERT INTO article_full_section (article_id, index_id, anchor_id, title) VALUES ((1 << 24) | 100, 1, 1, 'Dosing');
INSERT INTO calculator (calculator_id, title, filename, description) VALUES
  ((3 << 24) | 100, 'HAS-BLED Score', 'has-bled', 'Estimates the 1-year risk of major bleeding on oral anticoagulants.');
-- Article reading (ids 300-399): a topic with links between articles, to the web, to a figure and
-- (from the figure's source) to a PDF the server keeps in files/; and a topic the category
-- exclusions of services.json hide.
INSERT INTO document (document_id, type, syvirex_id) VALUES
  (300, 1, 'T900300'), (301, 1, 'T900301'), (302, 2, 'I900302');

INSERT INTO article (article_id, article_type_id, title, topic_leader_text, body) VALUES
  ((1 << 24) | 300, 1, 'Investigational Therapies', 'Therapies not offered to every institution.',
   '<h2 id="overview">Overview</h2><p>Investigational therapies are excluded for some institutions.</p>'),
  ((1 << 24) | 301, 1, 'Anticoagulation in Atrial Fibrillation',
   'Stroke prevention with oral anticoagulants in patients with atrial fibrillation.',
   '<h2 id="overview">Overview</h2><p>Oral anticoagulation reduces the risk of stroke in <a href="dmpr://16777217#management">atrial fibrillation</a>.</p>'
   || '<h2 id="risk-assessment">Risk Assessment</h2><p>Use the CHA2DS2-VASc score; see also <a href="dmpe://T900002#diagnosis">heart failure</a>.</p>'
   || '<p><a href="dmpe://I900302"><img id="33554734" src="placeholder.png" alt="Anticoagulation decision pathway"/></a></p>'
   || '<h2 id="treatment">Treatment</h2><p>Direct oral anticoagulants are preferred over warfarin. '
   || 'Read the <a href="https://www.example.org/af-guideline">full guideline</a>.</p>');

INSERT INTO article_section_anchor (article_id, anchor_id, anchor_name) VALUES
  ((1 << 24) | 300, 1, 'overview'),
  ((1 << 24) | 301, 1, 'overview'), ((1 << 24) | 301, 2, 'risk-assessment'), ((1 << 24) | 301, 3, 'treatment');
INSERT INTO article_full_section (article_id, index_id, anchor_id, title) VALUES
  ((1 << 24) | 300, 1, 1, 'Overview'),
  ((1 << 24) | 301, 1, 1, 'Overview'), ((1 << 24) | 301, 2, 2, 'Risk Assessment'), ((1 << 24) | 301, 3, 3, 'Treatment');

INSERT INTO image (image_id, title, description, copyright, full_filename, thumbnail_filename, source) VALUES
  ((2 << 24) | 302, 'Anticoagulation Decision Pathway', 'Choosing an oral anticoagulant by stroke and bleeding risk.',
   'Illustration for the replacement content server', 'afib-ecg.svg', 'afib-ecg.svg',
   'Adapted from the <a href="http://localhost:8765/files/dmp/af-anticoagulation-guideline.pdf">guideline summary (PDF)</a>');
INSERT INTO article_images (article_id, image_id, full_filename, thumbnail_filename) VALUES
  ((1 << 24) | 301, (2 << 24) | 302, 'afib-ecg.svg', 'afib-ecg.svg');
-- ACOG (ids 700-799): the Committee Opinion that the EDD calculator's link opens, named by the
-- metadata key co700_mobl_id.
INSERT INTO metadata (key, value) VALUES ('co700_mobl_id', 'T900700');
INSERT INTO article_types (article_type_id, pubtype, label, template) VALUES (3, 'committee-opinion', 'Committee Opinion', 'article');
INSERT INTO document (document_id, type, syvirex_id) VALUES (700, 1, 'T900700');
INSERT INTO article (article_id, article_type_id, title, topic_leader_text, body) VALUES
  ((1 << 24) | 700, 3, 'Methods for Estimating the Due Date',
   'Committee Opinion 700: dating a pregnancy by the last menstrual period, first-trimester ultrasound or assisted reproduction.',
   '<h2 id="recommendations">Recommendations</h2><p>Ultrasound measurement of the embryo or fetus in the first trimester (up to and including 13 6/7 weeks) is the most accurate method to establish or confirm gestational age.</p>'
   || '<h2 id="redating">Redating</h2><p>Change the due date from the last menstrual period when the first-trimester ultrasound differs by more than 5 days before 9 0/7 weeks, or by more than 7 days from 9 0/7 to 13 6/7 weeks.</p>'
   || '<h2 id="assisted-reproduction">Assisted Reproduction</h2><p>Date pregnancies from assisted reproductive technology by the age of the embryo and the date of transfer.</p>');
INSERT INTO article_section_anchor (article_id, anchor_id, anchor_name) VALUES
  ((1 << 24) | 700, 1, 'recommendations'), ((1 << 24) | 700, 2, 'redating'), ((1 << 24) | 700, 3, 'assisted-reproduction');
INSERT INTO article_full_section (article_id, index_id, anchor_id, title) VALUES
  ((1 << 24) | 700, 1, 1, 'Recommendations'), ((1 << 24) | 700, 2, 2, 'Redating'), ((1 << 24) | 700, 3, 3, 'Assisted Reproduction');
