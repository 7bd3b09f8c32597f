-- The example's media rows. @DIR is this WEB-INF folder, set by the JDBC URL's INIT before this script runs.
CREATE TABLE media (
  id INT PRIMARY KEY,
  kind VARCHAR(5) NOT NULL,
  mime_type VARCHAR(100),
  content BLOB,
  content_length INT,
  source_type VARCHAR(10),
  source_location VARCHAR(500),
  source_name VARCHAR(200),
  update_time TIMESTAMP(0)
);
INSERT INTO media VALUES
  (1, 'image', 'image/png', FILE_READ(@DIR || '/media/image.png'), 69, NULL, NULL, NULL, TIMESTAMP '2026-01-01 12:00:00'),
  (2, 'audio', 'audio/wav', FILE_READ(@DIR || '/media/audio.wav'), NULL, NULL, NULL, NULL, TIMESTAMP '2026-01-02 12:00:00'),
  (3, 'doc', 'text/plain', NULL, 41, 'FILE', @DIR || '/media', 'doc.txt', TIMESTAMP '2026-01-03 12:00:00'),
  (4, 'video', 'video/mp4', NULL, NULL, 'HTTP', 'www.example.com/videos', 'clip.mp4', TIMESTAMP '2026-01-04 12:00:00');
