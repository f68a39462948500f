package com.daldenix.vtecsalemaster.Widget.BusinessFile;

/**
 * EventBus event: the news data has been read and the list can be built.
 */
public class NewDataParserEvent {
}
