package popup;

import annotations.Annotation;
import app.reading.Book;
import app.reading.Bookmark;
import app.reading.PageContent;
import plans.PlanProgress;
import video.VideoItem;

/**
 * What the links of a page lead to, for the host to show or open.
 */
public interface PopupLinkListener {

    void onFootnoteLink(Book book, int index, PageContent content);

    void onEndnoteLink(Book book, int index, PageContent content);

    void onCrossReference(Book book, int index, PageContent content);

    void onImageLink(int index, PageContent content);

    void onAnnotationLink(Annotation annotation);

    void onBookLink(Book book, int pageNumber);

    /**
     * mode 0 for a link in the text, 2 for a step of a reading plan.
     */
    void onGoToReference(Book book, Bookmark reference, int mode);

    void onReferenceIndex(int index, int mode);

    void onViewPlan(PlanProgress plan);

    void onVideoDownloadStarted(VideoItem video);
}
