-- Show database (FMDatabase) for the stand-in server.
-- Only tables and columns that the app's Java code reads. Dates are epoch seconds.
-- Columns named in unqualified form inside joins exist in exactly one of the joined tables.

-- Show record: FMDatabase (dates, time zone), SyncEngine.serverHasUpdates (currentRevision).
CREATE TABLE shows (
    name TEXT,
    currentRevision INTEGER,
    startDate REAL,
    endDate REAL,
    localTimezone TEXT
);

-- Localized captions and templates: SyncEngine.localizedStringResource.
CREATE TABLE strings (
    name TEXT,
    value TEXT,
    showAbbreviation TEXT,
    language TEXT
);

-- Dashboard screen definitions: ScreenRenderer.
CREATE TABLE screens (
    name TEXT,
    json TEXT
);

-- Alerts, AlertDetail, LaunchScreen, ScreenRenderer, %%ALERTCOUNT%%, FMDatabase.isValidDatabase.
CREATE TABLE conferenceAlerts (
    serverId TEXT,
    status TEXT,
    description TEXT,
    date INTEGER,
    android INTEGER,
    fromExhibitorId TEXT
);

-- Exhibitors, ExhibitorDetail, ExhibitorSearchListAdapter, TileMapView, search.
CREATE TABLE exhibitors (
    serverId TEXT,
    name TEXT,
    description TEXT,
    website TEXT,
    phone TEXT,
    fax TEXT,
    email TEXT,
    contactName TEXT,
    contactTitle TEXT,
    logoURL TEXT,
    boothNumbers TEXT,
    score INTEGER,
    sort_text TEXT,
    alpha TEXT,
    rowColor INTEGER
);

-- ExhibitorDetail handouts, ScreenRenderer downloads button.
CREATE TABLE exhibitorHandouts (
    serverId TEXT,
    exhibitorId INTEGER,
    name TEXT,
    permalink TEXT,
    holdUntil INTEGER,
    removeAfter INTEGER
);

-- ExhibitorDetail videos, ScreenRenderer downloads button.
CREATE TABLE exhibitorVideos (
    exhibitorId INTEGER,
    name TEXT,
    permalink TEXT,
    duration INTEGER,
    thumbnail TEXT,
    format TEXT
);

-- ExhibitorDetail attributes.
CREATE TABLE exhibitorAttributes (
    exhibitorId INTEGER,
    name TEXT,
    value TEXT,
    visible INTEGER
);

-- Exhibitors (category filter), ExhibitorDetail.
CREATE TABLE exhibitorCategories (
    exhibitorId INTEGER,
    categoryId INTEGER
);

-- ExhibitorCategories, FilterSelection, Exhibitors (nested-set filter).
CREATE TABLE categories (
    serverId TEXT,
    name TEXT,
    parentId INTEGER,
    lowerHierarchyTest INTEGER,
    upperHierarchyTest INTEGER
);

-- Products, ProductDetail, ExhibitorDetail.
CREATE TABLE products (
    serverId TEXT,
    exhibitorId INTEGER,
    name TEXT,
    description TEXT,
    image_url TEXT
);

-- Maps (TileMap.Place), ExhibitorLocations, LaunchScreen (background prefetch).
CREATE TABLE places (
    serverId TEXT,
    name TEXT,
    type TEXT,
    scale REAL,
    backgroundImage TEXT,
    backgroundImageScale REAL,
    offsetX REAL,
    offsetY REAL
);

-- TileMapView, ExhibitorDetail, ExhibitorSearchList, EventDetail.
CREATE TABLE booths (
    serverId TEXT,
    placeId INTEGER,
    number TEXT,
    type TEXT,
    exhibitorId TEXT,
    backgroundColor INTEGER,
    requiredCaption TEXT,
    fullCaption TEXT,
    image TEXT,
    isRectangular INTEGER,
    boundsX REAL,
    boundsY REAL,
    boundsWidth REAL,
    boundsHeight REAL,
    captionX REAL,
    captionY REAL,
    captionWidth REAL,
    captionHeight REAL
);

-- Booth-to-exhibitor links: maps, exhibitor lists, search.
CREATE TABLE boothExhibitors (
    boothId INTEGER,
    exhibitorId INTEGER
);

-- Outlines of non-rectangular booths: TileMapView.
CREATE TABLE boothCoordinates (
    boothId INTEGER,
    x REAL,
    y REAL,
    orderNumber INTEGER
);

-- Room schedules: Events, EventDetail, RoomSessionsList, TileMapView.
CREATE TABLE boothSchedules (
    boothId INTEGER,
    scheduleId INTEGER
);

-- Events, EventDetail, AbstractDetail, SpeakerDetailHTML, search.
CREATE TABLE sessions (
    serverId TEXT,
    title TEXT,
    description TEXT,
    locationDescription TEXT,
    type TEXT,
    exhibitorId TEXT
);

-- Events, EventDetail, MySchedule, FMDatabase (day range), bookmarks.
CREATE TABLE schedules (
    serverId TEXT,
    sessionId INTEGER,
    parentServerId TEXT,
    date INTEGER,
    duration INTEGER,
    locationDescription TEXT,
    locationBoothId TEXT,
    exhibitorServerId TEXT,
    rowColor INTEGER
);

-- Tracks; lowerHierarchyTest/upperHierarchyTest are added by SyncEngine.checkForFixedTracks.
CREATE TABLE tracks (
    serverId TEXT,
    parentServerId TEXT,
    title TEXT
);

-- Events (track filter), EventDetail.
CREATE TABLE trackSessions (
    trackId INTEGER,
    sessionId INTEGER
);

-- EventDetail (attributes, LimeSurvey marker).
CREATE TABLE sessionAttributes (
    sessionId INTEGER,
    name TEXT,
    value TEXT,
    visible INTEGER
);

-- EventDetail (attributes, 'Ratable').
CREATE TABLE scheduleAttributes (
    scheduleId INTEGER,
    name TEXT,
    value TEXT,
    visible INTEGER
);

-- EventDetail handouts, ScreenRenderer downloads button.
CREATE TABLE sessionHandouts (
    serverId TEXT,
    sessionId INTEGER,
    name TEXT,
    permalink TEXT,
    holdUntil INTEGER,
    removeAfter INTEGER
);

-- EventDetail (posters), AbstractDetail (sessions of a paper).
CREATE TABLE sessionPapers (
    sessionId INTEGER,
    sessionServerId TEXT,
    paperServerId TEXT,
    posterNumber TEXT
);

-- Speakers, SpeakerDetailHTML, EventDetail, AbstractDetail, search.
CREATE TABLE speakers (
    serverId TEXT,
    name TEXT,
    title TEXT,
    company TEXT,
    bio TEXT,
    picture TEXT,
    sort_text TEXT
);

-- SpeakerCategories, Speakers.
CREATE TABLE speakerTypes (
    speakerID INTEGER,
    type TEXT
);

-- EventDetail, SpeakerDetailHTML.
CREATE TABLE scheduleSpeakers (
    scheduleId INTEGER,
    speakerId INTEGER,
    role TEXT
);

-- AbstractsList, AbstractCategories, AbstractTypes, AbstractDetail, search.
CREATE TABLE papers (
    serverId TEXT,
    name TEXT,
    number TEXT,
    paperType TEXT,
    category TEXT,
    subcategory TEXT,
    authors TEXT,
    keywords TEXT,
    body TEXT,
    datePublished INTEGER,
    truncated INTEGER,
    fullPaper TEXT,
    fullPaperIsDownload INTEGER
);

-- AbstractDetail, SpeakerDetailHTML.
CREATE TABLE paperAuthors (
    paperId INTEGER,
    speakerId INTEGER
);

-- People, PersonDetail, search.
CREATE TABLE people (
    name TEXT,
    title TEXT,
    company TEXT,
    bio TEXT,
    address1 TEXT,
    address2 TEXT,
    city TEXT,
    state TEXT,
    zip TEXT,
    country TEXT,
    email TEXT,
    phone TEXT,
    photoUrl TEXT,
    sortText TEXT
);

-- Search, ScreenRenderer localPlaces button.
CREATE TABLE localPlaces (
    name TEXT,
    description TEXT
);

-- ShowDocuments, ScreenRenderer documents/dailies buttons.
CREATE TABLE documents (
    serverId TEXT,
    name TEXT,
    type TEXT,
    url TEXT
);

-- Library.
CREATE TABLE books (
    name TEXT,
    author TEXT,
    description TEXT
);

-- PressCenterList.
CREATE TABLE pressItems (
    serverId TEXT,
    name TEXT,
    date INTEGER,
    url TEXT
);

-- SurveyDialogFragment.
CREATE TABLE surveys (
    serverId TEXT,
    name TEXT,
    intro TEXT
);

-- SurveyDialogFragment.
CREATE TABLE surveyQuestions (
    surveyId INTEGER,
    questionIndex INTEGER,
    question TEXT,
    answerType TEXT
);

-- SurveyDialogFragment.
CREATE TABLE surveyQuestionChoices (
    surveyQuestionId INTEGER,
    choiceIndex INTEGER,
    choice TEXT
);
