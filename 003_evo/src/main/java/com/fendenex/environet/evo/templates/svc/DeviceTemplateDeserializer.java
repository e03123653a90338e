/*
 * Deserializes DeviceDto JSON by reading the whole input into a tree and letting an injected list
 * of DeviceTemplateJsonMigrator objects rewrite that tree in order. A parser over the rewritten
 * tree is then handed to the wrapped default deserializer. The migrators come from the context's
 * injectable values under the key "migrators". resolve is forwarded so the wrapped deserializer is
 * set up before deserialize runs.
 */
package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class DeviceTemplateDeserializer extends StdDeserializer<DeviceDto> implements ResolvableDeserializer {

        private static final long serialVersionUID = 1L;

        /**
         * Deserializer that does the actual DeviceDto binding; resolve casts it to
         * ResolvableDeserializer, so it must be one.
         */
        private final JsonDeserializer<?> defaultDeserializer;


        public DeviceTemplateDeserializer(JsonDeserializer<?> defaultDeserializer) {
            super(DeviceDto.class);
            this.defaultDeserializer = defaultDeserializer;
        }

        @Override
        public DeviceDto deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            ObjectCodec codec = parser.getCodec();
            JsonNode json = codec.readTree(parser);

            Object injectable = context.findInjectableValue("migrators", null, null);

            // Any non-List injectable value falls back to an empty list, which skips migration;
            // the element type is not checked.
            List<DeviceTemplateJsonMigrator> migrators = injectable instanceof List ? (List<DeviceTemplateJsonMigrator>) injectable : Collections.emptyList();

            // permit migrators to operate on the entire json to perform any raw manipulations that might be required
            if (CollectionUtils.isNotEmpty(migrators)) {
                // Each migrator receives the previous one's output, so list order matters.
                for (DeviceTemplateJsonMigrator migrator : migrators) {
                    json = migrator.migrateJson(json);
                }
            }

            JsonParser newParser = json.traverse();
            // A fresh tree parser starts before the first token; advancing it puts it on the
            // opening token the default deserializer expects.
            newParser.nextToken();
            return (DeviceDto) defaultDeserializer.deserialize(newParser, context);
        }

        @Override
        public void resolve(DeserializationContext ctxt) throws JsonMappingException {
            ((ResolvableDeserializer) defaultDeserializer).resolve(ctxt);
        }

    }
