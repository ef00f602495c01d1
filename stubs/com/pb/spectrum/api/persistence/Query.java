/*
 * Stand-in for the server's persistence query, which is not part of this module.
 */
package com.pb.spectrum.api.persistence;

import java.util.List;
import java.util.function.Supplier;

/**
 * A select over the entities of one class.
 */
public class Query<T> {

    private final Supplier<List<T>> rows;

    public Query(Supplier<List<T>> rows) {
        this.rows = rows;
    }

    public Result<T> execute() {
        List<T> list = rows.get();
        return () -> list;
    }

    /**
     * The entities a query found.
     */
    public interface Result<T> {
        List<T> asList();
    }
}
