/*
 * Maps a report, stored in table "report", together with its layout settings (paper size,
 * orientation, locale) and two owned child lists: schedules and reportlet containers. Both lists
 * join through a non-null report_id column in the child table, with every operation cascaded and
 * orphan removal on, so dropping an element from a list deletes its row when the change is
 * flushed. The nested ReportSchedule entity, in table "report_schedule", hooks into the scheduler
 * by producing a ReportScheduleEvent.
 */
package com.fendenex.environet.evo.analytics.data.entity;

import com.fendenex.environet.evo.analytics.schedule.ReportScheduleEvent;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.scheduling.data.entity.Schedulable;
import com.fendenex.environet.evo.scheduling.data.entity.ScheduleEntity;
import com.fendenex.environet.evo.scheduling.svc.ScheduleEvent;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;

import java.util.List;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.context.ApplicationContext;

/**
 * The report entity.
 * 
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "report")
@NoArgsConstructor
public class ReportEntity extends BaseEntity implements Schedulable {

	public enum PaperSize {
		US_LETTER,
		A4
	}

	@Entity
	@Table(name = "report_schedule")
	@NoArgsConstructor
	@EqualsAndHashCode(callSuper = true)
	@ToString
	public static class ReportSchedule extends ScheduleEntity {

		@Override
		public ScheduleEvent createEventRunnable(Scheduler scheduler, String schedulableId, 
			ApplicationContext applicationContext) {
			// Each call builds a new event that carries this schedule entity itself along with the
			// caller's scheduler, schedulable ID and application context.
			return new ReportScheduleEvent(scheduler, schedulableId, this, applicationContext);
		}
	}

	private String title;				// The report title

	private String description;			// The description

	private String userGrouping;		// The user grouping

	private boolean autoArchive;		// The auto archive flag

	/**
	 * The paper size is stored by constant name rather than position, so adding or reordering
	 * PaperSize constants does not change what stored rows mean.
	 */
	@Enumerated(EnumType.STRING)
	private PaperSize paperSize;		// The paper size

	private boolean landscape;			// The page orientation flag

	private Locale locale;				// The locale to use when generating documents

	// The report schedules
	@OneToMany(orphanRemoval = true, cascade = { CascadeType.ALL })
	@JoinColumn(name = "report_id", referencedColumnName = "id", nullable = false)
	private List<ReportSchedule> schedules;

	// The report containers/reportlets
	@OneToMany(orphanRemoval = true, cascade = { CascadeType.ALL })
	@JoinColumn(name = "report_id", referencedColumnName = "id", nullable = false)
	private List<ReportletContainerEntity> reportletContainers;

	/**
	 * The list has no initializer, so a report made with the no-arg constructor needs its
	 * schedules set before this is called.
	 */
	public void addSchedule(ReportSchedule schedule) {
		schedules.add(schedule);
	}

	/**
	 * Matching uses the Lombok-generated equals, which includes superclass fields; with orphan
	 * removal, the removed schedule's row is deleted on flush.
	 */
	public void removeSchedule(ReportSchedule schedule) {
		schedules.remove(schedule);
	}

	public void addReportletContainer(ReportletContainerEntity containerEntity) {
		reportletContainers.add(containerEntity);
	}

	/**
	 * Like removeSchedule, a container removed here loses its row on flush through orphan removal.
	 */
	public void removeReportletContainer(ReportletContainerEntity containerEntity) {
		reportletContainers.remove(containerEntity);
	}

}
