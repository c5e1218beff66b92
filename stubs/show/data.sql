-- Show data for Truck World 2012 (abbreviation truckworld2012). Load after schema.sql.
-- Dates are epoch seconds; America/Toronto is on EDT (UTC-4) during the show.

-- shows: exactly one row.
-- startDate = 2012-04-19 09:00 EDT, endDate = 2012-04-21 17:00 EDT.
INSERT INTO shows (name, currentRevision, startDate, endDate, localTimezone) VALUES
    ('Truck World 2012', 1, 1334840400, 1335042000, 'America/Toronto');

-- strings: lookup order is (truckworld2012, show language) -> (truckworld2012, 'en')
-- -> (NULL, show language) -> (NULL, 'en').
INSERT INTO strings (name, value, showAbbreviation, language) VALUES
    ('Exhibitors', 'Exhibitors', 'truckworld2012', 'en'),
    ('Sessions', 'Seminars', 'truckworld2012', 'en'),
    ('Speakers', 'Speakers', NULL, 'en'),
    ('Exhibitors', 'Exposants', 'truckworld2012', 'fr'),
    ('Sessions', 'Séminaires', 'truckworld2012', 'fr'),
    ('Speakers', 'Conférenciers', NULL, 'fr');

-- conferenceAlerts: android <> 0 means shown on Android.
-- alert-1 = 2012-04-18 10:00 EDT, alert-2 = 2012-04-19 08:30 EDT.
INSERT INTO conferenceAlerts (serverId, status, description, date, android, fromExhibitorId) VALUES
    ('alert-1', 'Badge pickup open', 'Pre-registered attendees can pick up their badges at the Main Hall entrance from 10:00 today.', 1334757600, 1, NULL),
    ('alert-2', 'Doors open at 9:00', 'Truck World 2012 opens at 9:00 this morning. Parking is available in Lot B.', 1334838600, 1, NULL);

-- tracks: parentServerId NULL marks a root track.
INSERT INTO tracks (serverId, parentServerId, title) VALUES
    ('track-1', NULL, 'Fleet Management'),
    ('track-2', NULL, 'Safety and Compliance'),
    ('track-3', 'track-1', 'Fuel Efficiency'),
    ('track-4', 'track-1', 'Telematics');

-- places
INSERT INTO places (serverId, name, type, scale, backgroundImage, backgroundImageScale, offsetX, offsetY) VALUES
    ('place-1', 'Main Hall', NULL, 1, NULL, 1, 0, 0),
    ('place-2', 'Conference Centre', NULL, 1, NULL, 1, 0, 0);

-- sessions and their schedules (2012-04-19 10:00 EDT = 1334844000)
INSERT INTO sessions (serverId, title, description, locationDescription, type, exhibitorId) VALUES
    ('session-1', 'Cutting Fuel Costs', 'How fleets save fuel with route planning and driver coaching.', 'Room 101', NULL, NULL);
INSERT INTO schedules (serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, rowColor) VALUES
    ('schedule-1', 1, NULL, 1334844000, 60, 'Room 101', NULL, NULL, -1);

-- screens: the dashboard that ScreenRenderer draws
INSERT INTO screens (name, json) VALUES
    ('dashboard', '{"name": "dashboard", "version": 1, "title": "Truck World 2012", "css": "body { background: #ffffff url([[background]]) repeat-x; }", "resources": {"background": "http://assets.example/screens/background.png"}, "leftButton": {"image": "settings_small.png", "target": "settings"}, "rightButton": {"image": "sync.png", "target": "sync"}, "templates": {"recentActivity": {"heading": "<h3>Latest %%Alerts%%</h3>"}}, "content": [{"type": "syncNotice"}, {"type": "bannerAd"}, {"type": "upcomingSchedule"}, {"type": "recentAlerts", "count": 2}, {"type": "buttonGrid", "content": [{"target": "exhibitors", "image": "exhibitors.png", "caption": "Exhibitors"}, {"target": "events", "image": "events.png", "caption": "Sessions"}, {"target": "entertainment", "image": "entertainment.png", "caption": "Entertainment"}, {"target": "schedule", "image": "schedule.png", "caption": "My Schedule"}, {"target": "speakers", "image": "speakers.png", "caption": "Speakers"}, {"target": "places", "image": "places.png", "caption": "Floor Maps"}, {"target": "alerts", "image": "alerts.png", "caption": "Alerts"}, {"target": "messages", "image": "messages.png", "caption": "Messages"}, {"target": "abstracts", "image": "abstracts.png", "caption": "Abstracts"}, {"target": "products", "image": "products.png", "caption": "Products"}, {"target": "offers", "image": "offers.png", "caption": "Special Offers"}, {"target": "pressCenter", "image": "pressCenter.png", "caption": "Press Center"}, {"target": "documents", "image": "documents.png", "caption": "Show Documents"}, {"target": "dailies", "image": "dailies.png", "caption": "Show Dailies"}, {"target": "downloads", "image": "downloads.png", "caption": "Downloads"}, {"target": "library", "image": "library.png", "caption": "Library"}, {"target": "people", "image": "people.png", "caption": "People"}, {"target": "news", "image": "news.png", "caption": "News"}, {"target": "locateMe", "image": "locateMe.png", "caption": "Locate Me"}, {"target": "leads", "image": "leads.png", "caption": "Leads"}, {"target": "premiumDocuments", "image": "premiumDocuments.png", "caption": "Market Research"}]}, {"type": "html", "content": "<p class=\"about\">%%ABOUTSHOW%%: %%ALERTCOUNT%% %%Alerts%% so far. <a href=\"http://assets.example/truckworld2012/docs/visitor-guide.pdf\">Visitor guide</a></p>"}]}');
