CREATE TABLE category (id INTEGER PRIMARY KEY, title TEXT NOT NULL);
CREATE TABLE track (id INTEGER PRIMARY KEY, category_id INTEGER NOT NULL REFERENCES category(id),
    title TEXT NOT NULL, url TEXT NOT NULL, path TEXT, downloaded INTEGER NOT NULL DEFAULT 0);
INSERT INTO category VALUES (0, 'Lessons'), (1, 'Stories');
INSERT INTO track (category_id, title, url) VALUES
    (0, 'Lesson 1', 'https://example.com/alanbya/lesson-1.mp3'),
    (0, 'Lesson 2', 'https://example.com/alanbya/lesson-2.mp3'),
    (0, 'Lesson 3', 'https://example.com/alanbya/lesson-3.mp3'),
    (1, 'Story 1', 'https://example.com/alanbya/story-1.mp3'),
    (1, 'Story 2', 'https://example.com/alanbya/story-2.mp3');
