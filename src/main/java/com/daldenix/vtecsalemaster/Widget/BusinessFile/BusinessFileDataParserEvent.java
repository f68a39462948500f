package com.daldenix.vtecsalemaster.Widget.BusinessFile;

/**
 * EventBus event: the files of a business-file folder have been read and the view can be refilled.
 */
public class BusinessFileDataParserEvent {
}
