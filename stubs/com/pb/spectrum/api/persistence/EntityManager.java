/*
 * Stand-in for the server's persistence service, which is not part of this module: it keeps the
 * entities in memory.
 */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.PropertyAccessorFactory;

/**
 * Keeps the entities of each registered class by the value of their {@link Id} field.
 */
public class EntityManager {

    private final Map<Class<?>, Map<Object, Object>> tables = new ConcurrentHashMap<>();

    public void registerEntity(Class<?> entityClass) {
        tables.computeIfAbsent(entityClass, c -> new ConcurrentHashMap<>());
    }

    public StatementBuilder createStatementBuilder() {
        return new StatementBuilder();
    }

    /**
     * Each execution of the query gives a new list of the entities stored at that time.
     */
    @SuppressWarnings("unchecked")
    public <T> Query<T> createQuery(StatementBuilder.Select<T> select) {
        return new Query<>(() -> new ArrayList<>((Collection<T>) table(select.getEntityClass()).values()));
    }

    public <T> T find(Class<T> entityClass, Object id) {
        return entityClass.cast(table(entityClass).get(id));
    }

    /**
     * Stores the entity, replacing any stored under the same id.
     */
    public <T> T persist(T entity) {
        Field idField = Arrays.stream(entity.getClass().getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(Id.class)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No @Id field in " + entity.getClass().getName()));
        table(entity.getClass()).put(PropertyAccessorFactory.forDirectFieldAccess(entity).getPropertyValue(idField.getName()), entity);
        return entity;
    }

    public void update(Update update) {
        update.applyTo(table(update.getEntityClass()).values());
    }

    public void remove(Class<?> entityClass, Object id) {
        table(entityClass).remove(id);
    }

    private Map<Object, Object> table(Class<?> entityClass) {
        Map<Object, Object> table = tables.get(entityClass);
        if (table == null) {
            throw new IllegalStateException("Entity class not registered: " + entityClass.getName());
        }
        return table;
    }
}
