package com.daldenix.vtecsalemaster.Widget.BusinessFile;

/**
 * EventBus event: a PDF opened from a URL has been downloaded and can be shown.
 */
public class PdfDownloadEvent {
}
