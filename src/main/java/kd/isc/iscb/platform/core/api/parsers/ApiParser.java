/*
 * Contract for turning an API definition string into models; parseMulti returns an empty list
 * unless overridden.
 */
package kd.isc.iscb.platform.core.api.parsers;

import java.util.Collections;
import java.util.List;

import kd.isc.iscb.platform.core.api.parsers.model.Model;

public interface ApiParser {
    Model parse(String apiDefinition);

    default List<Model> parseMulti(String apiDefinition) {
        return Collections.emptyList();
    }
}
