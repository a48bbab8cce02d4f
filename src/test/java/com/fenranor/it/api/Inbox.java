package com.fenranor.it.api;

import java.util.List;

public interface Inbox {

    /** per notification received: "id of publisher: content class content, project/tenant" */
    List<String> received();
}
