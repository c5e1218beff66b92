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
    ('session-1', 'Cutting Fuel Costs', 'How fleets save fuel with route planning and driver coaching.
Slides: www.truckworld.example/fuel', 'Room 101', NULL, NULL),
    ('session-2', 'Telematics in Practice', 'What the data from your trucks tells you.', 'Room 102', NULL, NULL),
    ('session-3', 'Safety Workshop', 'A morning of hands-on safety sessions.', NULL, NULL, NULL),
    ('session-4', 'Hours of Service Rules', 'The new rules explained.', NULL, NULL, NULL),
    ('session-5', 'Load Securement Demo', 'Straps, chains and blocking, live.', NULL, NULL, NULL),
    ('session-6', 'Evening Concert', 'Live music in the courtyard.', 'Courtyard', 'Entertainment', NULL),
    ('session-7', 'Northern Haulage Product Launch', 'New long-haul services.', NULL, NULL, 'exh-1'),
    ('session-8', 'Fuel Economy Posters', 'Authors present their posters.', 'Poster Hall', NULL, NULL);
INSERT INTO schedules (serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, rowColor) VALUES
    ('schedule-1', 1, NULL, 1334844000, 60, 'Room 101', NULL, NULL, -1),
    ('schedule-2', 2, NULL, 1334845800, 45, 'Room 102', NULL, NULL, 3368652),
    ('schedule-3', 3, NULL, 1334928600, 120, NULL, 'booth-room-1', NULL, -1),
    ('schedule-4', 4, 'schedule-3', 1334928600, 60, NULL, NULL, NULL, -1),
    ('schedule-5', 5, 'schedule-3', 1334932200, 60, NULL, NULL, NULL, -1),
    ('schedule-6', 6, NULL, 1334962800, 120, 'Courtyard', NULL, NULL, -1),
    ('schedule-7', 7, NULL, 1334858400, 30, NULL, NULL, 'exh-1', -1),
    ('schedule-8', 8, NULL, 1335016800, 60, 'Poster Hall', NULL, NULL, -1);

-- screens: the dashboard that ScreenRenderer draws
INSERT INTO screens (name, json) VALUES
    ('dashboard', '{"name": "dashboard", "version": 1, "title": "Truck World 2012", "css": "body { background: #ffffff url([[background]]) repeat-x; }", "resources": {"background": "http://assets.example/screens/background.png"}, "leftButton": {"image": "settings_small.png", "target": "settings"}, "rightButton": {"image": "sync.png", "target": "sync"}, "templates": {"recentActivity": {"heading": "<h3>Latest %%Alerts%%</h3>"}}, "content": [{"type": "syncNotice"}, {"type": "bannerAd"}, {"type": "upcomingSchedule"}, {"type": "recentAlerts", "count": 2}, {"type": "buttonGrid", "content": [{"target": "exhibitors", "image": "exhibitors.png", "caption": "Exhibitors"}, {"target": "events", "image": "events.png", "caption": "Sessions"}, {"target": "entertainment", "image": "entertainment.png", "caption": "Entertainment"}, {"target": "schedule", "image": "schedule.png", "caption": "My Schedule"}, {"target": "speakers", "image": "speakers.png", "caption": "Speakers"}, {"target": "places", "image": "places.png", "caption": "Floor Maps"}, {"target": "alerts", "image": "alerts.png", "caption": "Alerts"}, {"target": "messages", "image": "messages.png", "caption": "Messages"}, {"target": "abstracts", "image": "abstracts.png", "caption": "Abstracts"}, {"target": "products", "image": "products.png", "caption": "Products"}, {"target": "offers", "image": "offers.png", "caption": "Special Offers"}, {"target": "pressCenter", "image": "pressCenter.png", "caption": "Press Center"}, {"target": "documents", "image": "documents.png", "caption": "Show Documents"}, {"target": "dailies", "image": "dailies.png", "caption": "Show Dailies"}, {"target": "downloads", "image": "downloads.png", "caption": "Downloads"}, {"target": "library", "image": "library.png", "caption": "Library"}, {"target": "people", "image": "people.png", "caption": "People"}, {"target": "news", "image": "news.png", "caption": "News"}, {"target": "locateMe", "image": "locateMe.png", "caption": "Locate Me"}, {"target": "filters", "image": "filters.png", "caption": "Map Filters"}, {"target": "leads", "image": "leads.png", "caption": "Leads"}, {"target": "premiumDocuments", "image": "premiumDocuments.png", "caption": "Market Research"}]}, {"type": "html", "content": "<p class=\"about\">%%ABOUTSHOW%%: %%ALERTCOUNT%% %%Alerts%% so far. <a href=\"http://assets.example/truckworld2012/docs/visitor-guide.pdf\">Visitor guide</a> <a href=\"truckworld2012://roomSessions?id=4\">Sessions in Room 101</a></p>"}]}');

-- sessions in tracks (tracks rowid: 1 Fleet Management, 2 Safety and Compliance, 3 Fuel Efficiency, 4 Telematics)
INSERT INTO trackSessions (trackId, sessionId) VALUES
    (3, 1), (3, 8), (4, 2), (1, 2), (2, 3);

-- speakers and their sessions
INSERT INTO speakers (serverId, name, title, company, bio, picture, sort_text) VALUES
    ('spk-1', 'Alex Morgan', 'Fleet Director', 'Morgan Transport', 'Alex has run fleets for twenty years.
More at www.morgantransport.example/alex', 'http://assets.example/truckworld2012/speakers/alex.png', 'MORGAN'),
    ('spk-2', 'Jordan Lee', 'Data Engineer', 'Blue Line Telematics', 'Jordan builds fleet dashboards.', NULL, 'LEE'),
    ('spk-3', 'Casey Brooks', 'Safety Officer', 'Road Safe Council', 'Casey trains drivers in load securement.', NULL, NULL);
INSERT INTO scheduleSpeakers (scheduleId, speakerId, role) VALUES
    (1, 1, 'Moderator'), (1, 2, NULL), (2, 2, 'Presenter'), (3, 3, NULL);

-- session details
INSERT INTO sessionAttributes (sessionId, name, value, visible) VALUES
    (1, 'Level', 'Intermediate', 1), (1, 'Internal code', 'FUEL-1', 0);
INSERT INTO scheduleAttributes (scheduleId, name, value, visible) VALUES
    (1, 'Language', 'English', 1), (6, 'Ratable', 'false', 0);
INSERT INTO sessionHandouts (serverId, sessionId, name, permalink, holdUntil, removeAfter) VALUES
    ('sh-1', 1, 'Fuel Savings Checklist', 'http://assets.example/truckworld2012/handouts/fuel-checklist.pdf', NULL, NULL),
    ('sh-2', 1, 'Last Year''s Slides', 'http://assets.example/truckworld2012/handouts/old-slides.pdf', NULL, 1300000000);

-- papers (abstracts), their authors and sessions
INSERT INTO papers (serverId, name, number, paperType, category, subcategory, authors, keywords, body, datePublished, truncated, fullPaper, fullPaperIsDownload) VALUES
    ('paper-1', 'Aerodynamic Trailer Skirts', 'P1', 'poster', 'Fuel', 'Aerodynamics', 'Alex Morgan, Jordan Lee', 'drag trailer', '<p>Side skirts cut drag at highway speed.</p>', 1334000000, 0, 'http://assets.example/truckworld2012/papers/skirts.pdf', 1),
    ('paper-2', 'Low Rolling Resistance Tires', 'P2', 'poster', 'Fuel', 'Tires', 'Jordan Lee', 'tires', '<p>Tire choice and fuel use.</p>', 1334000000, 0, NULL, 0),
    ('paper-3', 'Driver Fatigue Monitoring', NULL, 'abstract', 'Safety', NULL, 'Casey Brooks', 'fatigue', '<p>Cameras that spot tired drivers.</p>', 1334000000, 0, NULL, 0),
    ('paper-4', 'Route Optimisation at Scale', NULL, 'abstract', NULL, NULL, NULL, 'routing', '<p>Planning ten thousand routes a night.</p>', 1334000000, 0, NULL, 0);
INSERT INTO paperAuthors (paperId, speakerId) VALUES
    (1, 1), (1, 2), (2, 2), (3, 3);
INSERT INTO sessionPapers (sessionId, sessionServerId, paperServerId, posterNumber) VALUES
    (8, 'session-8', 'paper-1', 'P1'), (8, 'session-8', 'paper-2', 'P2');

-- exhibitors, their booths on the floor maps, handouts, videos, attributes and categories
INSERT INTO exhibitors (serverId, name, description, website, phone, fax, email, contactName, contactTitle, logoURL, boothNumbers, score, sort_text, alpha, rowColor) VALUES
    ('exh-1', 'Northern Haulage', 'Long-haul carrier serving the whole country.', 'www.northernhaulage.example', '555 0100', '555 0109', 'info@northernhaulage.example', 'Dana Driver', 'Fleet Manager', 'http://assets.example/truckworld2012/logos/northern.png', '101', 10, 'NORTHERN HAULAGE', 'N', -1),
    ('exh-2', 'Apex Tires', 'Tires for every season and load.', 'http://www.apextires.example', '555 0200', NULL, 'sales@apextires.example', NULL, NULL, NULL, '102,103', 8, 'APEX TIRES', 'A', 15658734),
    ('exh-3', 'Blue Line Telematics', 'Fleet tracking and driver apps.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, '201', 5, 'BLUE LINE TELEMATICS', 'B', -1),
    ('exh-4', 'Cargo Straps Co', 'Straps, chains and load bars.', NULL, '555 0400', NULL, NULL, NULL, NULL, NULL, '102', 3, 'CARGO STRAPS CO', 'C', -1);
INSERT INTO booths (serverId, placeId, number, type, exhibitorId, backgroundColor, requiredCaption, fullCaption, image, isRectangular, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight) VALUES
    ('booth-101', 1, '101', 'booth', NULL, -1, '101', 'Northern Haulage', 'http://assets.example/truckworld2012/logos/northern.png', 1, 0, 0, 100, 80, 0, 0, 100, 80),
    ('booth-102', 1, '102', NULL, 'exh-2', -1, '102', 'Apex Tires', NULL, 1, 120, 0, 100, 80, 120, 0, 100, 80),
    ('booth-103', 1, '103', 'booth', NULL, 16764057, '103', NULL, NULL, 0, 240, 0, 100, 80, 260, 10, 60, 40),
    ('booth-room-1', 1, 'Room 101', 'room', NULL, -1, NULL, 'Room 101', NULL, 1, 0, 120, 200, 100, 0, 120, 200, 100),
    ('booth-room-2', 1, 'Room 102', 'room', NULL, -1, NULL, 'Room 102', NULL, 1, 220, 120, 120, 100, 220, 120, 120, 100),
    ('booth-201', 2, '201', 'booth', NULL, -1, '201', 'Blue Line Telematics', NULL, 1, 0, 0, 100, 80, 0, 0, 100, 80);
INSERT INTO boothCoordinates (boothId, x, y, orderNumber) VALUES
    (3, 240, 0, 1), (3, 340, 0, 2), (3, 290, 80, 3);
INSERT INTO boothExhibitors (boothId, exhibitorId) VALUES
    (1, 1), (2, 2), (2, 4), (3, 2), (6, 3);
INSERT INTO boothSchedules (boothId, scheduleId) VALUES
    (4, 1), (4, 3), (5, 2);
INSERT INTO exhibitorHandouts (serverId, exhibitorId, name, permalink, holdUntil, removeAfter) VALUES
    ('eh-1', 1, 'Fleet Services Brochure', 'http://assets.example/truckworld2012/handouts/fleet-services.pdf', NULL, NULL);
INSERT INTO exhibitorVideos (exhibitorId, name, permalink, duration, thumbnail, format) VALUES
    (1, 'Our Fleet', 'http://assets.example/truckworld2012/videos/fleet.mp4', 95, 'http://assets.example/truckworld2012/videos/fleet.png', 'mp4');
INSERT INTO exhibitorAttributes (exhibitorId, name, value, visible) VALUES
    (1, 'Founded', '1987', 1), (1, 'Internal rating', 'A', 0);
INSERT INTO categories (serverId, name, parentId, lowerHierarchyTest, upperHierarchyTest) VALUES
    ('cat-1', 'Carriers', 0, 1, 4),
    ('cat-2', 'Long Haul', 1, 2, 3),
    ('cat-3', 'Equipment', 0, 5, 10),
    ('cat-4', 'Tires', 3, 6, 7),
    ('cat-5', 'Telematics', 3, 8, 9);
INSERT INTO exhibitorCategories (exhibitorId, categoryId) VALUES
    (1, 2), (2, 4), (3, 5), (4, 3);
INSERT INTO products (serverId, exhibitorId, name, description, image_url) VALUES
    ('prod-1', 1, 'Long Haul Service', 'Coast-to-coast freight with tracking.', 'http://assets.example/truckworld2012/products/long-haul.png'),
    ('prod-2', 2, 'All-Season Tire', 'One tire for the whole year.', NULL);

-- a survey with one question of each answer type
INSERT INTO surveys (serverId, name, intro) VALUES
    ('survey-1', 'Exhibitor Feedback', 'Tell us about this stand.' || char(13) || char(10) || 'It takes a minute.');
INSERT INTO surveyQuestions (surveyId, questionIndex, question, answerType) VALUES
    (1, 1, 'How helpful was the stand?', 'rating'),
    (1, 2, 'What brought you here?', 'singleselect'),
    (1, 3, 'Which products interest you?', 'multiselect'),
    (1, 4, 'Any comments?', 'text');
INSERT INTO surveyQuestionChoices (surveyQuestionId, choiceIndex, choice) VALUES
    (2, 1, 'Tires'), (2, 2, 'Service'), (2, 3, 'Just browsing'),
    (3, 1, 'Tires'), (3, 2, 'Telematics'), (3, 3, 'Straps');

-- page templates of the exhibitor and abstract screens
INSERT INTO strings (name, value, showAbbreviation, language) VALUES
    ('Localized Exhibitor HTML', '<!-- BEGIN: main -->
<html>
<head>
<meta name="viewport" content="width=device-width,initial-scale=1,user-scalable=no" />
<link rel="stylesheet" type="text/css" href="style.css" />
<script type="text/javascript" src="{JQUERYURL}"></script>
</head>
<body>
<!-- BEGIN: logo --><img class="logo" src="{LOGOSRC}" /><!-- END: logo -->
<h1>{NAME}</h1>
<ul class="links">
<li><a id="visited" href="{URLSCHEME}://toggleVisit">%%Visited%%</a></li>
<li><a id="notes" href="{URLSCHEME}://notes">%%Notes%%</a></li>
</ul>
<!-- BEGIN: about --><h2>%%About%%</h2><p>{DESCRIPTION}</p><!-- END: about -->
<!-- BEGIN: booths -->
<h2>%%Booths%%</h2>
<ul class="links">
<!-- BEGIN: booth --><li><a href="booth://{PLACEID}:{BOOTHID}">{BOOTH}</a></li><!-- END: booth -->
</ul>
<!-- END: booths -->
<h2>%%Contact%%</h2>
<ul>
<!-- BEGIN: contact --><li>{CONTACTNAME}</li><!-- END: contact -->
<!-- BEGIN: title --><li>{CONTACTTITLE}</li><!-- END: title -->
<!-- BEGIN: website --><li><a href="{WEBSITEURL}">{WEBSITE}</a></li><!-- END: website -->
<!-- BEGIN: phone --><li><a href="tel:{PHONE}">{PHONE}</a></li><!-- END: phone -->
<!-- BEGIN: fax --><li>%%Fax%%: {FAX}</li><!-- END: fax -->
<!-- BEGIN: email --><li><a href="mailto:{EMAIL}">{EMAIL}</a></li><!-- END: email -->
</ul>
<!-- BEGIN: attributes -->
<ul class="attributes">
<!-- BEGIN: attribute --><li><b>{ATTRIBUTE_NAME}:</b> {ATTRIBUTE_VALUE}</li><!-- END: attribute -->
</ul>
<!-- END: attributes -->
<!-- BEGIN: categories -->
<h2>%%Categories%%</h2>
<ul>
<!-- BEGIN: category --><li>{CATEGORYNAME}</li><!-- END: category -->
</ul>
<!-- END: categories -->
<!-- BEGIN: events -->
<h2>%%Events%%</h2>
<ul class="links">
<!-- BEGIN: event --><li><a href="event://{EVENTID}">{EVENTNAME}</a></li><!-- END: event -->
</ul>
<!-- END: events -->
<!-- BEGIN: handouts -->
<h2>%%Handouts%%</h2>
<ul class="links">
<!-- BEGIN: handout --><li><a href="{URLSCHEME}://handout?type=exhibitor&url={HANDOUTURL}"><img src="{HANDOUTIMAGE}" /> {HANDOUTNAME} <img id="chevron_{HANDOUTID}" src="" /><img id="spinner_{HANDOUTID}" class="hidden" src="{SPINNERURL}" /></a></li><!-- END: handout -->
</ul>
<!-- END: handouts -->
<!-- BEGIN: videos -->
<h2>%%Videos%%</h2>
<ul class="links">
<!-- BEGIN: video --><li><a href="{VIDEOURL}"><img src="{VIDEOTHUMB}" width="64" /><img src="{VIDEOOVERLAY}" /> {VIDEONAME} ({VIDEODURATION})</a></li><!-- END: video -->
</ul>
<!-- END: videos -->
<!-- BEGIN: products -->
<h2>%%Products%%</h2>
<ul class="links">
<!-- BEGIN: product --><li><a href="{URLSCHEME}://product?product={PRODUCTID}"><img class="{PRODUCTIMAGECLASS}" src="{PRODUCTIMAGE}" /> {PRODUCTNAME}</a></li><!-- END: product -->
</ul>
<!-- END: products -->
</body>
</html>
<!-- END: main -->', NULL, 'en'),
    ('Localized Abstract HTML', '<!-- BEGIN: main -->
<html>
<head>
<meta name="viewport" content="width=device-width,initial-scale=1,user-scalable=no" />
<link rel="stylesheet" type="text/css" href="style.css" />
<script type="text/javascript" src="{JQUERYURL}"></script>
</head>
<body>
<!-- BEGIN: number --><p class="date">{NUMBER}</p><!-- END: number -->
<h1>{NAME}</h1>
<ul class="links">
<li><a id="bookmark" class="{BOOKMARKED}" href="{URLSCHEME}://toggleBookmark">%%Favorite%%</a></li>
<!-- BEGIN: visited --><li><a id="visited" class="{VISITED}" href="{URLSCHEME}://toggleVisit">%%Visited%%</a></li><!-- END: visited -->
</ul>
<!-- BEGIN: abstractBody --><h2>%%Abstract%%</h2>{BODY}<!-- END: abstractBody -->
<!-- BEGIN: authors -->
<h2>{AUTHORHEADING}</h2>
<ul class="links">
<!-- BEGIN: author --><li><a href="{URLSCHEME}://speaker?speaker={SPEAKERID}">{AUTHORS}</a></li><!-- END: author -->
</ul>
<!-- END: authors -->
<!-- BEGIN: sessions --><h2>%%Session%%</h2><p><a href="{URLSCHEME}://event?event={SESSIONID}">{SESSIONS}</a></p><!-- END: sessions -->
<!-- BEGIN: fullPaper --><p><a href="{PAPERURL}">%%Full Paper%% <img src="{DOWNLOADICON}" /></a><img id="spinner" class="hidden" src="{SPINNERURL}" /></p><!-- END: fullPaper -->
</body>
</html>
<!-- END: main -->', NULL, 'en');

-- speaker types, people, the library and the show's documents
INSERT INTO speakerTypes (speakerID, type) VALUES
    (1, 'Keynote'), (2, 'Panelist'), (3, 'Panelist');
INSERT INTO people (name, title, company, bio, address1, address2, city, state, zip, country, email, phone, photoUrl, sortText) VALUES
    ('Morgan Chu', 'Show Director', 'Truck World', 'Runs the show floor.', '1 Expo Way', NULL, 'Toronto', 'ON', 'M5V 1A1', 'Canada', 'morgan.chu@truckworld.example', '555-0300', NULL, 'CHU'),
    ('Riley Evans', 'Press Officer', 'Truck World', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'press@truckworld.example', NULL, NULL, 'EVANS'),
    ('Avery Stone', 'Volunteer Lead', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'STONE');
INSERT INTO books (name, author, description) VALUES
    ('The Long Haul', 'Finn Murphy', 'A life on the road, moving other people''s homes.'),
    ('Fleet Maintenance Basics', 'Pat Reyes', 'Keeping trucks running between inspections.');
INSERT INTO documents (serverId, name, type, url) VALUES
    ('doc-1', 'Exhibitor Manual', 'document', 'http://assets.example/truckworld2012/docs/exhibitor-manual.pdf'),
    ('doc-2', 'Floor Plan', 'document', 'http://assets.example/truckworld2012/docs/floor-plan.pdf'),
    ('doc-3', 'Show Daily: Thursday', 'daily', 'http://assets.example/truckworld2012/docs/daily-thursday.pdf');
-- issue 5: press items, a static map, and the Locate Me captions.
-- Press items: the last is dated in the future, so the press center hides it.
-- 2012-04-18 09:00 EDT = 1334754000, 2012-04-19 16:00 EDT = 1334865600, 2100-01-01 = 4102444800.
INSERT INTO pressItems (serverId, name, date, url) VALUES
    ('press-1', 'Truck World 2012 Opens in Toronto', 1334754000, 'http://assets.example/truckworld2012/press/opening.pdf'),
    ('press-2', 'Fleet Awards 2012: The Winners', 1334865600, 'http://assets.example/truckworld2012/press/awards.pdf'),
    ('press-3', 'Dates for Next Year', 4102444800, 'http://assets.example/truckworld2012/press/next-year.pdf');
-- A static map (a picture with no booths) is listed with the floor maps.
INSERT INTO places (serverId, name, type, scale, backgroundImage, backgroundImageScale, offsetX, offsetY) VALUES
    ('place-3', 'Parking', 'static', 1, 'http://assets.example/truckworld2012/maps/parking.png', 1, 0, 0);
-- Locate Me reads these captions from the show only (no built-in text): its search hint and its Cancel button.
INSERT INTO strings (name, value, showAbbreviation, language) VALUES
    ('What exhibitor do you see near you?', 'What exhibitor do you see near you?', NULL, 'en'),
    ('Cancel', 'Cancel', NULL, 'en');

-- more alerts: one from an exhibitor, one not yet sent, one for other platforms only; local places
INSERT INTO conferenceAlerts (serverId, status, description, date, android, fromExhibitorId) VALUES
    ('alert-3', 'Live demo at 2 PM', 'See the new long-haul tracking at the Northern Haulage booth, next to the café.' || char(13) || char(10) || 'Details: truckworld2012://exhibitor?exhibitor=exh-1', 1334923200, 1, 'exh-1'),
    ('alert-4', 'Thank you for coming', 'See you next year.', 4070908800, 1, NULL),
    ('alert-5', 'iPhone app update', 'Update your iPhone app.', 1334840000, 0, NULL);
INSERT INTO localPlaces (name, description) VALUES
    ('Harbour Diner', 'Breakfast from six o''clock, two blocks from the Main Hall.'),
    ('Lakeview Hotel', 'Show rate for Truck World visitors.');
