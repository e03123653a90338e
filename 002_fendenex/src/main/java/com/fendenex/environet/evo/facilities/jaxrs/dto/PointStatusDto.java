/*
 * Carries a point's status, which defaults to UNKNOWN, and its fault cause across Hazelcast.
 * readData must read the fields in the same order that writeData writes them.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;

import lombok.Data;

@Data
public class PointStatusDto implements DataSerializable {
	private ComponentStatus status = ComponentStatus.UNKNOWN;
	private String faultCause;

	@Override
	public void writeData(ObjectDataOutput out) throws IOException {
		// Stored as the ordinal, so reordering ComponentStatus constants changes what existing
		// data decodes to.
		out.writeInt(status.ordinal());
		out.writeString(faultCause);
	}

	@Override
	public void readData(ObjectDataInput in) throws IOException {
		status = ComponentStatus.values()[in.readInt()];
		faultCause = in.readString();
	}
}
