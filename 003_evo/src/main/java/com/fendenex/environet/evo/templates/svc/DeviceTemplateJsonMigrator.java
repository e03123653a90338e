package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses rewrite device template JSON before binding. The helpers below accept dotted paths
 * such as "point.baseValue".
 */
public abstract class DeviceTemplateJsonMigrator {

    abstract JsonNode migrateJson(JsonNode json);

    boolean has(JsonNode node) {
        // Both null and MissingNode count as absent, so callers can chain path lookups without
        // null checks.
        return node != null && !node.isMissingNode();
    }

    boolean isArray(JsonNode node) {
        return has(node) && node.isArray();
    }

    boolean isText(JsonNode node) {
        return has(node) && node.isTextual();
    }

    /**
     * Find node at a given path
     *
     * Convenience alias of `JsonNode#findPath` except it
     * takes a path string in the format: 'point.baseValue'
     *
     * @param path
     * @param startingNode
     * @return
     */
    JsonNode findPath(String path, JsonNode startingNode)  {
        String[] parts = path.split("\\.");
        for (String field : parts) {
            // findPath searches descendants at any depth, not only direct children, so each step
            // can match a deeper field with the same name.
            startingNode = startingNode.findPath(field);
            if (startingNode.isMissingNode()) {
                // Once the path is missing, the MissingNode is returned rather than null.
                break;
            }
        }
        return startingNode;
    }

    /**
     * Move node from path1 to path2
     *
     * If path1 points to a non-existent node, do nothing
     * If path2 is not empty, it will be overwritten
     *
     * @param oldPath
     * @param newPath
     * @param startingNode
     */
    void moveNode(String oldPath, String newPath, JsonNode startingNode) {
        // The root must be an ObjectNode because both removal and insertion mutate object fields.
        if (!(startingNode instanceof ObjectNode)) {
            throw new RuntimeException("Provided node was not an ObjectNode");
        }

        // The node is removed before it is set, so moving it to a path inside the old path still
        // sees the removed value. Empty ancestors along the old path are also pruned.
        JsonNode removedNode = removeNodeAtPath(oldPath, startingNode);
        if (has(removedNode)) {
            setNodeAtPath(newPath, removedNode, startingNode);
        }
    }

    /**
     * Assigns a json value to a location in the json document
     *
     * If the path element is empty, one will be created. An internal
     * assumption here is that you cannot write to arrays, only obj nodes
     *
     * @param path
     * @param startingNode
     */
    void setNodeAtPath(String path, JsonNode valueNode, JsonNode startingNode) {
        if (startingNode instanceof ObjectNode) {
            ObjectNode currentNode = (ObjectNode) startingNode;
            String[] parts = path.split("\\.");
            for (int i=0; i<parts.length; i++) {
                String field = parts[i];

                // Only the last segment is assigned. Any existing value there, including an array,
                // is overwritten.
                if (i == parts.length - 1) {
                    // set this value
                    currentNode.set(field, valueNode);

                } else {
                    // (create and) set into the next level down
                    JsonNode childNode = currentNode.path(field);

                    // Missing intermediate levels are created as empty objects. For example,
                    // setting "a.b.c" on {} gives {"a":{"b":{"c":v}}}.
                    if (childNode.isMissingNode()) {
                        // node doesn't yet exist - make it
                        childNode = JsonNodeFactory.instance.objectNode();
                        currentNode.set(field, childNode);
                    }

                    // An intermediate value that exists but is not an object, such as an array or
                    // text, aborts the whole operation.
                    if (!(childNode instanceof ObjectNode)) {
                        throw new RuntimeException("Node at field: '" + field + "' was not an ObjectNode");
                    }

                    currentNode = (ObjectNode) childNode;
                }
            }
        } else {
            throw new RuntimeException("Provided starting node was not an ObjectNode");
        }
    }

    /**
     * Removes the value node specified by the path,
     * and all ancestor nodes up the path which now have
     * no remaining elements.
     *
     * @param path
     * @param startingNode
     * @return removed node
     */
    JsonNode removeNodeAtPath(String path, JsonNode startingNode) {
        JsonNode removedNode = null;
        if (startingNode instanceof ObjectNode) {
            ObjectNode currentNode = (ObjectNode) startingNode;
            String[] parts = path.split("\\.");
            List<ObjectNode> visitedNodes = new ArrayList<>();
            // visitedNodes keeps the chain of parent objects from the root, so that the nodes left
            // empty can be pruned afterwards.
            visitedNodes.add((ObjectNode) startingNode);
            for (int i=0; i<parts.length; i++) {
                String field = parts[i];
                JsonNode childNode = currentNode.path(field);

                if (i == parts.length - 1) {
                    if (!childNode.isMissingNode()) {
                        removedNode = childNode;
                        currentNode.remove(field);
                    }

                } else {
                    // If an intermediate segment is missing, the method leaves the tree unchanged
                    // and returns null.
                    if (childNode.isMissingNode()) {
                        // early exit - there is nothing to move
                        return null;
                    }

                    if (!(childNode instanceof ObjectNode)) {
                        throw new RuntimeException("Node at field: '" + field + "' was not an ObjectNode");
                    }

                    visitedNodes.add((ObjectNode) childNode);
                    currentNode = (ObjectNode) childNode;
                }
            }

            // delete empty nodes all the way back up to the top
            Collections.reverse(visitedNodes);
            // After both lists are reversed, index i pairs a node with its own child field name.
            // For example, with path "a.b.c" and nodes [root,a,b] reversed to [b,a,root], the
            // fields reversed to [c,b,a] mean that when b becomes empty, the next step removes "b"
            // from a.
            List<String> visitedFields = Arrays.asList(parts);
            Collections.reverse(visitedFields);
            boolean removeNext = false;
            for (int i = 0; i < visitedNodes.size(); i++) {
                ObjectNode node = visitedNodes.get(i);
                String field = visitedFields.get(i);
                if (removeNext) {
                    node.remove(field);
                    removeNext = false;
                }
                // An empty node marks its field for removal in the parent, which is processed
                // next. The root itself is never removed.
                if (node.size() == 0) {
                    removeNext = true;
                }
            }

            // This is null when nothing was found at the path.
            return removedNode;

        } else {
            throw new RuntimeException("Provided starting node was not an ObjectNode");
        }
    }
}
