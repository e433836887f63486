package core;

import java.io.IOException;

public interface ContentListener {

    ResultCode onError(Object source, ContentPosition lastReference, IOException ex);

    ResultCode onItem(Object source, ContentPosition lastReference);
}
