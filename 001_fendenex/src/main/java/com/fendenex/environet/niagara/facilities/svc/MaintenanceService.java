/*
 * Exposes the station's maintenance events as DTOs and turns DTOs back into station objects.
 * Scheduled events are BSchedule components, and in-progress or performed work is BTaskValue.
 * Reads merge schedules, open tasks and closed tasks into one list, and a single lookup tries them
 * in that order. Create validates the DTO, builds a BSchedule with a fresh uuid, adds it to the
 * maintenance folder, then polls until the station shows it. Update applies a template to a
 * schedule or an open task, and delete removes schedules only. Private helpers convert between
 * java.time or DTO enums and Niagara enum ordinals in both directions.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.common.datetime.WeekOfMonth;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.enums.BWeekOfMonth;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.maintenanceScheduler.BEventType;
import com.fendenex.environet.maintenanceScheduler.BInstructions;
import com.fendenex.environet.maintenanceScheduler.BSchedule;
import com.fendenex.environet.maintenanceScheduler.BScheduleSelector;
import com.fendenex.environet.maintenanceScheduler.BTask;
import com.fendenex.environet.maintenanceScheduler.BTaskValue;
import com.fendenex.environet.maintenanceScheduler.MaintenanceSchedulerUtils;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;

import java.time.DayOfWeek;
import java.time.Month;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.baja.batchJob.BValueList;
import javax.baja.schedule.BMonthSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDate;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.InvalidEnumException;
import javax.baja.util.BEnumSet;
import javax.baja.util.BFormat;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Every member is static and no state is kept between calls, so all results are read from the
 * station at call time.
 */
public class MaintenanceService
{
	/**
	 * validateEvent converts this to milliseconds and rejects any shorter duration. With 1 minute
	 * that is 60000 ms, so a duration of 59999 fails and 60000 passes.
	 */
	private final static int MIN_DURATION_IN_MINUTES = 1;
	/**
	 * Bounds the polling loop in createMaintenanceEvent. With 100 ms sleeps this allows about 50
	 * polls after the first fetch.
	 */
	private final static int MAX_CREATE_WAIT_MILLIS = 5000;

	/**
	 * Builds the list schedules first, then open tasks, then closed tasks, and hands it to
	 * Query.executeQuery to apply the query. Components are not expanded into DTOs here, but
	 * collection ids are still filled in from each event's linked components.
	 */
	public static QueryResult<MaintenanceEventDto> getMaintenanceEvents(Query query, Context cx)
	{
		List<MaintenanceEventDto> maintenanceEventDtoList = new ArrayList<>();

		// some filters can be used to get an early subset of the maintenance entities
		List<String> uuidsForPreFilter = CommonUtils.getUuidsForPreFilter( query );
		// get scheduled events
		boolean setComponents = false;
		// Only schedules whose uuids pass the pre-filter are converted. Every one gets state
		// SCHEDULED from convertToDto.
		maintenanceEventDtoList.addAll(MaintenanceSchedulerUtils.getSchedules(uuidsForPreFilter).stream().map(schedule -> convertToDto(schedule, setComponents, cx)).collect(Collectors.toList()));

		// get in progress or already performed tasks
		List<BTaskValue> allTasks = new ArrayList<>();
		allTasks.addAll(MaintenanceSchedulerUtils.getTasks(uuidsForPreFilter));
		// getClosedTasks takes no uuid list, so every closed task is converted on each call and
		// left for the query to match.
		allTasks.addAll(MaintenanceSchedulerUtils.getClosedTasks());
		maintenanceEventDtoList.addAll(allTasks.stream().map(task -> convertToDto(task, setComponents, cx )).collect(Collectors.toList()));

		return Query.executeQuery( query, maintenanceEventDtoList );
	}

	/**
	 * Returns null when the uuid matches no schedule, open task or closed task;
	 * updateMaintenanceEvent passes that null on to its caller. The lookup stops at the first kind
	 * that matches, so a schedule wins over a task with the same uuid.
	 */
	public static MaintenanceEventDto getMaintenanceEvent(String uuid, Context cx)
	{
		MaintenanceEventDto maintenanceEventDto = null;

		// linked component details are not included in the DTO
		boolean setComponents = false;
		// first try schedules
		BSchedule schedule = getMaintenanceSchedule(uuid);
		if(schedule != null)
		{
			maintenanceEventDto = convertToDto( schedule, setComponents, cx);
		}

		// then try open tasks
		if(maintenanceEventDto == null)
		{
			BTaskValue task = getMaintenanceTask(uuid);
			if(task != null)
			{
				maintenanceEventDto = convertToDto(task, setComponents, cx);
			}
		}

		// then try closed tasks
		if(maintenanceEventDto == null)
		{
			// Closed tasks are found by a linear scan comparing uuids, and the first match ends
			// the loop.
			for( BTaskValue task : MaintenanceSchedulerUtils.getClosedTasks() )
			{
				if(task.getUuid().equals(uuid))
				{
					maintenanceEventDto = convertToDto(task, setComponents, cx);
					break;
				}
			}
		}

		return maintenanceEventDto;
	}

	/**
	 * Validation runs first, so nothing is added to the station for a rejected DTO. Device ids are
	 * checked while the BSchedule is built, which is also before the add. The returned DTO is what
	 * the station holds, not the request.
	 */
	public static MaintenanceEventDto createMaintenanceEvent(MaintenanceEventDto eventDto, Context cx)
	{
		// throws invalid parameter exception
		validateEventDtoForCreate(eventDto);

		// validateEvent with forCreate requires a non-blank recurrence that maps to an enum
		// constant, so recurrence is never null here.
		MaintenanceEventDto.Recurrence recurrence = CommonUtils.enumLookup(eventDto.getSchedule().getRecurrence(), MaintenanceEventDto.Recurrence.class );
		// Chooses what to poll for. For NOW the station produces a task from the schedule, so the
		// task is looked up by schedule uuid. Otherwise the schedule itself is looked up.
		boolean isNow = MaintenanceEventDto.Recurrence.NOW.equals(recurrence);

		BSchedule schedule = convertToBSchedule( eventDto );

		// set a uuid - easier to do this than wait for one to be assigned, and then for us to poll for it.
		String uuid = CommonUtils.generateUUID();
		// Having the uuid before the add is what lets getTaskOrSchedule find the new event by id
		// straight away.
		schedule.setUuid(uuid);

		BComponent maintenanceFolder = MaintenanceSchedulerUtils.getMaintenanceFolder(null);
		// add as scheduled event - it may subsequently be promoted to a task
		maintenanceFolder.add("Scheduled$20Event?", schedule);

		// fetch what was added to the station, so we can return to the user a representation of what has been stored
		// in the station.  It can take a moment for the event to be added to the
		// station, so we will loop for some time if we do not get the event back
		MaintenanceEventDto event = getTaskOrSchedule(uuid, isNow, cx);
		// The deadline is counted from after the first fetch, so the total wait can be a little
		// longer than MAX_CREATE_WAIT_MILLIS.
		long end = System.currentTimeMillis() + MAX_CREATE_WAIT_MILLIS;
		// Keeps polling while nothing is found, or while a NOW task still reports SCHEDULED, until
		// the deadline passes. If the task appears after about 350 ms, the loop sleeps four times
		// and exits on the fourth re-fetch.
		while( (event == null
			|| (isNow && MaintenanceEventDto.State.SCHEDULED.equals(CommonUtils.enumLookup(event.getState(), MaintenanceEventDto.State.class))))
			&& System.currentTimeMillis() < end )
		{
			try
			{
				// A short fixed pause between station lookups.
				Thread.sleep(100);
			}
			catch( InterruptedException e )
			{
				// An interrupt ends the wait with an unchecked exception that names the event
				// title and uuid.
				throw new RuntimeException(String.format("Interrupted while waiting for maintenance event '%s' (id: %s) to be addd to the station",
					eventDto.getTitle(), uuid));
			}
			// getTaskOrSchedule converts with components included, which is why they are cleared
			// before the event is returned.
			event = getTaskOrSchedule(uuid, isNow, cx);
		}
		// Only a missing event is an error. A NOW task still in SCHEDULED state at the deadline is
		// returned as it is.
		if(event == null)
		{
			throw new RuntimeException(String.format("Error retrieving newly created maintenance event '%s' (id: %s) from the station",
				eventDto.getTitle(), uuid));
		}

		// exclude components related to the event in the response
		event.setComponents(null);

		return event;
	}

	/**
	 * A schedule is looked up first and then an open task. Template fields that are null are left
	 * unchanged, and the result is read back from the station after the changes.
	 */
	public static MaintenanceEventDto updateMaintenanceEvent(MaintenanceEventDto template, String uuid, Context cx)
	{
		// throws invalid parameter exception
		validateEventTemplateForUpdate(template);

		// A null or whitespace-only uuid is rejected with MAINTENANCE_MISSING_UUID before any
		// lookup.
		if(uuid != null && !uuid.trim().isEmpty())
		{
			// find scheduled task
			BSchedule bSchedule = getMaintenanceSchedule(uuid);
			if(bSchedule != null)
			{
				// The check comes before the apply, so a rejected recurrence change or notes on a
				// schedule leaves the schedule untouched.
				validateTemplateChangesToEvent(template, bSchedule);
				applyTemplateChangesToEvent(template, bSchedule);
			}
			else
			{

				// maybe it's a task
				BTaskValue task = getMaintenanceTask(uuid);
				if(task == null)
				{
					throw new EntityNotFoundException("Maintenance event to update not found for UUID: "+uuid);
				}
				// A closed task cannot be edited, and the check comes before any template
				// validation for tasks.
				if(task.isClosed())
				{
					throw new InvalidParameterException( MessageKeys.MAINTENANCE_ALREADY_CLOSED, uuid);
				}

				// throws invalid parameter exception
				validateTemplateChangesToEvent(template, task);
				applyTemplateChangesToEvent(template, task);
			}
		}
		else
		{
			throw new InvalidParameterException( MessageKeys.MAINTENANCE_MISSING_UUID);
		}
		// Reads the event back with components left out, so the response shows the stored state
		// after the changes.
		return getMaintenanceEvent(uuid, cx);
	}

	/**
	 * Only scheduled events can be deleted. A uuid that matches an open task raises
	 * MAINTENANCE_UNSUPPORTED_DELETE, and one that matches nothing raises EntityNotFoundException.
	 */
	public static void deleteMaintenanceEvent(String uuid)
	{
		if(uuid != null && !uuid.trim().isEmpty())
		{

			BComponent eventToDelete = null;

			// first lookup scheduled tasks
			BSchedule schedule = getMaintenanceSchedule(uuid);
			if(schedule != null)
			{
				eventToDelete = schedule;
			}
			if(eventToDelete == null)
			{
				BTaskValue task = getMaintenanceTask(uuid);
				if(task != null)
				{
					throw new InvalidParameterException(MessageKeys.MAINTENANCE_UNSUPPORTED_DELETE);
				}
			}

			if(eventToDelete == null)
			{
				throw new EntityNotFoundException( String.format("Maintenance event with uuid '%s' was not found", uuid ));
			}

			// remove the event from the niagara station
			BComplex eventParent = eventToDelete.getParent();
			if(eventParent instanceof BComponent)
			{
				((BComponent)eventParent).remove( eventToDelete.getName() );
			}
			else
			{
				throw new EntityNotFoundException( String.format("Parent component for Maintenance event with uuid '%s' was not found", uuid ));
			}
		}
		else
		{
			throw new InvalidParameterException( MessageKeys.MAINTENANCE_MISSING_UUID);
		}
	}

	/**
	 * A null query or a query without a filter is rejected, so an unfiltered call cannot delete
	 * every event. Failures are recorded per event, and the loop goes on to the next one.
	 */
	public static BatchResultDto deleteMaintenanceEvents(Query query, Context cx)
	{
		BatchResultDto batchResultDto;
		if(query == null  || query.getFilter() == null)
		{
			throw new InvalidParameterException( MessageKeys.QUERY_NULL_FILTER );
		}
		else
		{
			batchResultDto = new BatchResultDto();
			int numDeleted = 0;
			QueryResult<MaintenanceEventDto> queryResult = getMaintenanceEvents(query, cx);
			// The matched count covers tasks too. Those fail in deleteMaintenanceEvent, so with 3
			// matching schedules and 2 matching tasks the result is matched 5, processed 3, and 2
			// error messages.
			batchResultDto.setNumberMatched( queryResult.getResults().size() );
			for( MaintenanceEventDto event : queryResult.getResults() )
			{
				try
				{
					deleteMaintenanceEvent( event.getUuid() );
					numDeleted++;
				}
				catch( Exception e )
				{
					batchResultDto.addErrorMessage( event.getUuid(), event.getTitle(), e.getMessage() );
				}
			}
			batchResultDto.setNumberProcessed( numDeleted );
		}

		return batchResultDto;
	}

	/**
	 * Validates the template once, before any event is touched, so a bad template fails the whole
	 * batch up front. Each event is then updated on its own, and a RuntimeException on one is
	 * logged and recorded while the rest go on.
	 */
	public static BatchResultDto updateMaintenanceEvents(Query query, MaintenanceEventDto template, Context cx)
	{
		// The result object is created before the filter check, but a missing filter still throws
		// rather than returning it.
		BatchResultDto batchResultDto = new BatchResultDto();
		int numberProcessed = 0;
		if(query == null  || query.getFilter() == null)
		{
			throw new InvalidParameterException( MessageKeys.QUERY_NULL_FILTER );
		}
		else
		{
			// throws invalid parameter exception
			validateEventTemplateForUpdate(template);

			QueryResult<MaintenanceEventDto> queryResult = getMaintenanceEvents(query, cx);
			// Closed tasks are counted as matched, and each one ends up as an error because
			// updateMaintenanceEvent rejects closed tasks.
			batchResultDto.setNumberMatched( queryResult.getResults().size() );
			for( MaintenanceEventDto e : queryResult.getResults() )
			{
				try
				{
					updateMaintenanceEvent(template, e.getUuid(), cx);
					numberProcessed++;
				}
				catch( RuntimeException ex )
				{
					EnvironetLogging.coreError(MaintenanceService.class, "Error updating maintenance event: " + e.getTitle());
					ex.printStackTrace();
					batchResultDto.addErrorMessage( e.getUuid(), e.getTitle(), ex.getMessage() );
				}
			}
			batchResultDto.setNumberProcessed( numberProcessed );

		}

		return batchResultDto;
	}

	////////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	////////////////////////////////////////////////////////////////////////////////

	private static BSchedule getMaintenanceSchedule(String uuid)
	{
		// Wraps the uuid in a one-element list for the bulk lookup and returns the first match, or
		// null when there is none.
		BSchedule schedule = null;
		List<String> uuidList = new ArrayList<>();
		uuidList.add(uuid);
		List<BSchedule> schedules = MaintenanceSchedulerUtils.getSchedules(uuidList);
		if(!schedules.isEmpty())
		{
			schedule = schedules.get(0);
		}
		return schedule;
	}

	/**
	 * Same single-uuid lookup against tasks; returns null when no task matches.
	 */
	private static BTaskValue getMaintenanceTask(String uuid)
	{
		BTaskValue task = null;
		List<String> uuidList = new ArrayList<>();
		uuidList.add(uuid);
		List<BTaskValue> taskList = MaintenanceSchedulerUtils.getTasks(uuidList);
		if(!taskList.isEmpty())
		{
			task = taskList.get(0);
		}
		return task;
	}

	/**
	 * When matchTask is set, scheduleUuid is the uuid given to the new schedule and is matched
	 * against tasks' schedule uuids, not their own uuids. The DTO it returns has components
	 * included.
	 */
	private static MaintenanceEventDto getTaskOrSchedule(String scheduleUuid, boolean matchTask, Context cx)
	{
		MaintenanceEventDto event = null;
		if(matchTask)
		{
			BTaskValue task = getMaintenanceTaskByScheduleUuid(scheduleUuid);
			if(task != null)
			{
				event = convertToDto( task, cx );
			}
		}
		else
		{
			BSchedule schedule = getMaintenanceSchedule(scheduleUuid);
			if(schedule != null)
			{
				event = convertToDto( schedule, cx );
			}
		}
		return event;
	}

	/**
	 * Finds a task by the uuid of the schedule that created it and returns the first match, or
	 * null.
	 */
	private static BTaskValue getMaintenanceTaskByScheduleUuid(String scheduleUuid)
	{
		BTaskValue task = null;
		List<String> uuidList = new ArrayList<>();
		uuidList.add(scheduleUuid);
		List<BTaskValue> taskList = MaintenanceSchedulerUtils.getTasksByScheduleUuid(uuidList);
		if(!taskList.isEmpty())
		{
			task = taskList.get(0);
		}
		return task;
	}

	/**
	 * Conversion with linked components expanded into DTOs.
	 */
	private static MaintenanceEventDto convertToDto(BSchedule bSchedule, Context cx)
	{
		return convertToDto( bSchedule, true, cx );
	}

	/**
	 * A schedule always reports state SCHEDULED, and its scheduled start and end come from the
	 * schedule's next run. The linked components are read even when they are not added to the DTO,
	 * because the collection ids are derived from them.
	 */
	private static MaintenanceEventDto convertToDto(BSchedule bSchedule, boolean setComponents, Context cx)
	{
		MaintenanceEventDto event = new MaintenanceEventDto( );
		event.setUuid(bSchedule.getUuid());
		event.setTitle(bSchedule.getScheduleName());
		event.setState( MaintenanceEventDto.State.SCHEDULED.displayName());
		event.setSchedule(convertScheduleToEntity(bSchedule));
		event.setScheduledStart(convertToDate(bSchedule.getNextStart()));
		event.setScheduledEnd(convertToDate( bSchedule.getNextEnd()));
		event.setAutomaticMode(bSchedule.getAutomaticMode());
		event.setEventType( bSchedule.getEventType().getTag());
		List<BComponent> components = MaintenanceSchedulerUtils.getComponents(bSchedule, null);
		if( setComponents )
		{
			event.setComponents(getComponents(components, cx));
		}
		event.setCollectionIds(getCollectionIds(components));
		event.setInstructions(convertInstructionsToEntity(bSchedule.getInstructions()));

		MaintenanceEventDto.Email email = new MaintenanceEventDto.Email();
		email.setFrom( bSchedule.getInstructions().getEmailFrom() );
		email.setRecipients( bSchedule.getInstructions().getEmailRecipients() );
		email.setSubject( bSchedule.getInstructions().getEmailSubject().getFormat() );
		email.setBody( bSchedule.getInstructions().getEmailBody().getFormat() );
		event.setEmail(email);
		return event;
	}

	/**
	 * Duration and reminder are returned in milliseconds. The reminder is stored as a negative
	 * offset and negated back, so a stored -900000 becomes 900000, fifteen minutes.
	 */
	private static MaintenanceEventDto.Schedule convertScheduleToEntity(BSchedule bSchedule)
	{
		MaintenanceEventDto.Schedule schedule = new MaintenanceEventDto.Schedule();
		schedule.setDuration( bSchedule.getLength().getMillis());
		schedule.setReminder(bSchedule.getReminder().getMillis() * -1);

		BTime bTime = bSchedule.getTimeSchedule().getStart();
		// The start time takes today's date in the system zone with the schedule's time of day.
		// Only ONCE later replaces it with the schedule's full date and time.
		ZonedDateTime dateTime = ZonedDateTime.now();
		dateTime = dateTime.withHour(bTime.getHour()).withMinute(bTime.getMinute()).withSecond(bTime.getSecond()).withNano(bTime.getMillisecond() * 1000);
		Date startTime = new Date(dateTime.toInstant().toEpochMilli());
		schedule.setStartTime(startTime);

		// ordinals of the schedule selector
		switch( bSchedule.getScheduleSelector().getOrdinal() )
		{
			case 1:
				schedule.setRecurrence(MaintenanceEventDto.Recurrence.ONCE.name() );
				// For a one-time event, the schedule's absolute date time replaces the today-based
				// start time set above.
				schedule.setStartTime( new Date( bSchedule.getDateTime().getMillis() ));
				break;
			case 3:
				schedule.setRecurrence(MaintenanceEventDto.Recurrence.WEEKLY.name() );
				schedule.setDaysOfWeek(convertToWeekDays(bSchedule));
				break;
			case 4:
				schedule.setRecurrence(MaintenanceEventDto.Recurrence.MONTHLY.name());
				// relative day of month flag controls if we're using dayOfMonth, or week of month + day of week
				if( bSchedule.getDaySchedule().getAlwaysEffective())
				{
					schedule.setRelativeDayOfMonth(true);
					schedule.setWeekOfMonth( convertToWeekOfMonth(bSchedule));
					schedule.setDaysOfWeek(convertToWeekDays(bSchedule));
				}
				else
				{
					schedule.setRelativeDayOfMonth(false);
					schedule.setDayOfMonth(bSchedule.getDay() );
				}
				break;
			case 5:
				schedule.setRecurrence(MaintenanceEventDto.Recurrence.YEARLY.name() );
				// relative day of month flag controls if we're using dayOfMonth, or week of month + day of week
				if( bSchedule.getDaySchedule().getAlwaysEffective())
				{
					schedule.setRelativeDayOfMonth(true);
					schedule.setWeekOfMonth( convertToWeekOfMonth(bSchedule));
					schedule.setDaysOfWeek(convertToWeekDays(bSchedule));
					schedule.setMonthOfYear(convertToMonth(bSchedule));
				}
				else
				{
					schedule.setRelativeDayOfMonth(false);
					schedule.setDayOfMonth(bSchedule.getDay() );
					schedule.setMonthOfYear(convertToMonth(bSchedule));
				}
				break;
			// Any other selector ordinal leaves recurrence and the day, week and month fields
			// unset.
			default:
				break;
		}

		return schedule;
	}

	/**
	 * Returns null for null instructions; otherwise it copies process, personnel, tools and user
	 * links.
	 */
	private static MaintenanceEventDto.Instructions convertInstructionsToEntity(BInstructions bInstructions )
	{
		MaintenanceEventDto.Instructions instructions = null;
		if(bInstructions != null)
		{
			instructions = new MaintenanceEventDto.Instructions();
			instructions.setProcess(bInstructions.getProcess());
			instructions.setPersonnel(bInstructions.getPersonnel());
			instructions.setTools(bInstructions.getTools());
			instructions.setUserLinks(getUserLinks(bInstructions));
		}

		return instructions;
	}

	/**
	 * Builds a new, unattached BSchedule from the DTO, setting only the fields the DTO provides.
	 * Returns null for a null DTO.
	 */
	private static BSchedule convertToBSchedule(MaintenanceEventDto event)
	{
		BSchedule bSchedule = null;

		if(event != null)
		{
			bSchedule = new BSchedule();

			// long scan limit, so the station can catch up to the schedule if an event is skipped
			bSchedule.setScanLimit( BRelTime.makeDays(999));

			if( event.getTitle() != null )
			{
				bSchedule.setScheduleName( event.getTitle());
			}
			if( event.getAutomaticMode() != null )
			{
				bSchedule.setAutomaticMode( event.getAutomaticMode());
			}
			if( event.getSchedule() != null )
			{
				setSchedule( bSchedule, event.getSchedule() );
			}
			// The same BEventType.make call is checked in validateEvent during create, so after
			// validation an unknown type does not reach this catch.
			if( event.getEventType() != null && !event.getEventType().isEmpty() )
			{
				try
				{
					bSchedule.setEventType( BEventType.make(event.getEventType())); 
				}
				catch( InvalidEnumException e )
				{
					// unknown event types are ignored here
				}
			}
			// Null when the DTO has no instructions, email or collection ids. The schedule then
			// keeps the instructions it was created with.
			BInstructions instructions = convertToBInstructions(event);
			if( instructions != null )
			{
				bSchedule.setInstructions( instructions );
			}
		}

		return bSchedule;
	}

	/**
	 * Used by both create and update. Duration changes only when given. The reminder is always
	 * overwritten, so a null reminder becomes 0, and 600000 ms is stored as -600000.
	 */
	private static void setSchedule(BSchedule bSchedule, MaintenanceEventDto.Schedule schedule)
	{
		MaintenanceEventDto.Recurrence recurrence = CommonUtils.enumLookup(schedule.getRecurrence(), MaintenanceEventDto.Recurrence.class);
		if( schedule.getDuration() != null )
		{
			bSchedule.setLength(BRelTime.make(schedule.getDuration()));
		}
		if( recurrence != null )
		{
			// Resets year, month and day to today before the recurrence-specific setter runs, so
			// ONCE and absolute monthly or yearly settings can override these sets afterwards.
			setDefaultScheduleTime(bSchedule);
		}
		long reminder = schedule.getReminder() != null ? schedule.getReminder() : 0;
		bSchedule.setReminder(BRelTime.make(reminder * -1));
		// recurrence is null when an update leaves it out; the existing recurrence is then kept.
		if( recurrence != null )
		switch( recurrence )
		{
			case NOW:
				// NOW changes only the selector and keeps the today defaults written just above.
				bSchedule.setScheduleSelector( BScheduleSelector.now );
				break;
			case ONCE:
				setOnceSchedule(bSchedule, schedule);
				break;
			case WEEKLY:
				setWeeklySchedule(bSchedule, schedule);
				break;
			case MONTHLY:
				setMonthlySchedule(bSchedule, schedule);
				break;
			case YEARLY:
				setYearlySchedule(bSchedule, schedule);
				break;
			default:
				break;
		}
	}

	/**
	 * Only the time of day is taken from the date; the date part of the run is set by the year,
	 * month and day sets.
	 */
	private static void setScheduleTime(BSchedule bSchedule, Date date)
	{
		// A start of 08:30:00 gives a finish of 08:30:02.
		BTime start = BTime.make( BAbsTime.make( date.getTime()));
		bSchedule.getTimeSchedule().setStart( start );

		// the finish time is set a couple of seconds after the start time
		bSchedule.getTimeSchedule().setFinish( start.add( BRelTime.makeSeconds(2)));
	}

	private static void setDefaultScheduleTime( BSchedule bSchedule)
	{
		// default the year, month and day of month of the schedule to today
		BDate bDate = BDate.make(BAbsTime.now());
		bSchedule.getYearSchedule().setYear(bDate.getYear());
		// Each new set reuses the range of the schedule's current set, so the ordinals stay within
		// that enum's range.
		BEnumSet monthSet = BEnumSet.make(new int[] {bDate.getMonth().getOrdinal()}, bSchedule.getMonthSchedule().getSet().getRange());
		bSchedule.getMonthSchedule().setSet(monthSet);
		BEnumSet daySet = BEnumSet.make(new int[]{bDate.getDay()}, bSchedule.getDaySchedule().getSet().getRange());
		bSchedule.getDaySchedule().setSet(daySet);
	}

	/**
	 * Sets the run date and time of a one time schedule from the schedule's start time.
	 *
	 * @param bSchedule object to set the run date on
	 * @param schedule the schedule holding the start time
	 */
	private static void setOnceSchedule( BSchedule bSchedule, MaintenanceEventDto.Schedule schedule )
	{
		// The start date drives both the time of day and the year, month and day sets. For a ONCE
		// event these are the only selectors, so one date is matched.
		long millis = schedule.getStartTime().getTime();
		BDate bDate = BDate.make(BAbsTime.make(millis));
		setScheduleTime(bSchedule, schedule.getStartTime());
		bSchedule.getYearSchedule().setYear(bDate.getYear());
		BEnumSet monthSet = BEnumSet.make(new int[] {bDate.getMonth().getOrdinal()}, bSchedule.getMonthSchedule().getSet().getRange());
		bSchedule.getMonthSchedule().setSet(monthSet);
		BEnumSet daySet = BEnumSet.make(new int[]{bDate.getDay()}, bSchedule.getDaySchedule().getSet().getRange());
		bSchedule.getDaySchedule().setSet(daySet);

		// only the year, month and day select the run date, not week of month or weekday
		bSchedule.getWeekofMonth().setAlwaysEffective(true);
		bSchedule.getYearSchedule().setAlwaysEffective(false);
		bSchedule.getMonthSchedule().setAlwaysEffective(false);
		bSchedule.getDaySchedule().setAlwaysEffective(false);
		bSchedule.getWeekdaySchedule().setAlwaysEffective(true);
		bSchedule.setScheduleSelector( BScheduleSelector.day );
	}

	/**
	 * Weekly runs are picked only by the weekday set, at the start time's time of day.
	 * validateScheduleRecurrenceParameters requires a non-empty day list for WEEKLY, so there is
	 * always a list to iterate.
	 */
	private static void setWeeklySchedule( BSchedule bSchedule, MaintenanceEventDto.Schedule schedule)
	{
		setScheduleTime(bSchedule, schedule.getStartTime());

		for( String dayStr : schedule.getDaysOfWeek() )
		{
			// Null entries are skipped here and in makeWeekdaySet. Any other name that is not a
			// DayOfWeek constant is rejected before the schedule is changed.
			if(dayStr != null && CommonUtils.enumLookup(dayStr, DayOfWeek.class ) == null)
			{
				throw new InvalidParameterException(MessageKeys.SCHEDULE_UNKNOWN_WEEK_DAY, dayStr );
			}
		}
		bSchedule.getWeekdaySchedule().setSet( makeWeekdaySet(schedule));

		bSchedule.setScheduleSelector( BScheduleSelector.weekly );
		bSchedule.getWeekofMonth().setAlwaysEffective(true);
		bSchedule.getYearSchedule().setAlwaysEffective(true);
		bSchedule.getMonthSchedule().setAlwaysEffective(true);
		bSchedule.getDaySchedule().setAlwaysEffective(true);
		bSchedule.getWeekdaySchedule().setAlwaysEffective(false);
		bSchedule.setScheduleSelector( BScheduleSelector.weekly );
	}

	/**
	 * getRelativeDayOfMonth is unboxed here; validateMonthlyParameters has already rejected a null
	 * flag for MONTHLY. Year and month are always effective, so the run repeats every month.
	 */
	private static void setMonthlySchedule(BSchedule bSchedule, MaintenanceEventDto.Schedule schedule)
	{
		setScheduleTime(bSchedule, schedule.getStartTime());

		bSchedule.getYearSchedule().setAlwaysEffective(true);
		bSchedule.getMonthSchedule().setAlwaysEffective(true);

		// relative day of month flag controls if we're using dayOfMonth, or week of month + day of week
		if( !schedule.getRelativeDayOfMonth())
		{
			// An absolute day of 15 gives the day set {15}, and that day alone selects the run in
			// each month.
			BEnumSet daySet = BEnumSet.make(new int[] {schedule.getDayOfMonth()},
				bSchedule.getDaySchedule().getSet().getRange());
			bSchedule.getDaySchedule().setSet(daySet);
			// only the absolute day of month selects the run date
			bSchedule.getDaySchedule().setAlwaysEffective(false);
			bSchedule.getWeekdaySchedule().setAlwaysEffective(true);
			bSchedule.getWeekofMonth().setAlwaysEffective(true);
		}
		else
		{
			// Relative THIRD with TUESDAY fills the week-of-month set with the third week's
			// ordinal and the weekday set with Tuesday's ordinal.
			bSchedule.getWeekofMonth().setSet( makeWeekOfMonthSet(schedule));
			bSchedule.getWeekdaySchedule().setSet( makeWeekdaySet(schedule));

			// week of month and weekday select the run date, the day of month is ignored
			bSchedule.getDaySchedule().setAlwaysEffective(true);
			bSchedule.getWeekdaySchedule().setAlwaysEffective(false);
			bSchedule.getWeekofMonth().setAlwaysEffective(false);
		}

		bSchedule.setScheduleSelector( BScheduleSelector.monthly );
	}

	/**
	 * Only the year is always effective. The month set comes from monthOfYear in both branches, so
	 * the run falls in that single month each year.
	 */
	private static void setYearlySchedule(BSchedule bSchedule, MaintenanceEventDto.Schedule schedule)
	{
		setScheduleTime(bSchedule, schedule.getStartTime());

		bSchedule.getYearSchedule().setAlwaysEffective(true);

		// relative day of month flag controls if we're using dayOfMonth, or week of month + day of week
		if( !schedule.getRelativeDayOfMonth())
		{
			// Unboxes dayOfMonth, which validateMonthlyParameters checked against the chosen
			// month's length.
			int day = schedule.getDayOfMonth();
			BEnumSet daySet = BEnumSet.make(new int[] {day}, bSchedule.getDaySchedule().getSet().getRange());
			bSchedule.getDaySchedule().setSet(daySet);

			BEnumSet monthSet = makeMonthOfYearSet(schedule);
			bSchedule.getMonthSchedule().setSet(monthSet);
			bSchedule.getDaySchedule().setAlwaysEffective(false);
			bSchedule.getMonthSchedule().setAlwaysEffective(false);
			bSchedule.getWeekdaySchedule().setAlwaysEffective(true);
			bSchedule.getWeekofMonth().setAlwaysEffective(true);
		}
		else
		{
			bSchedule.getWeekdaySchedule().setSet( makeWeekdaySet(schedule));
			bSchedule.getWeekofMonth().setSet( makeWeekOfMonthSet(schedule));
			bSchedule.getMonthSchedule().setSet( makeMonthOfYearSet(schedule));

			// month, week of month and weekday select the run date, the day of month is ignored
			bSchedule.getDaySchedule().setAlwaysEffective(true);
			bSchedule.getWeekdaySchedule().setAlwaysEffective(false);
			bSchedule.getWeekofMonth().setAlwaysEffective(false);
			bSchedule.getMonthSchedule().setAlwaysEffective(false);
		}

		bSchedule.setScheduleSelector( BScheduleSelector.yearly );
	}

	/**
	 * Maps day names to BWeekday ordinals within the weekday range. Null entries are skipped, so a
	 * list holding only nulls gives an empty set.
	 */
	private static BEnumSet makeWeekdaySet( MaintenanceEventDto.Schedule schedule )
	{
		List<Integer> ordinals = new ArrayList<>(7);
		for( String dayStr : schedule.getDaysOfWeek() )
		{
			if(dayStr != null)
			{
				DayOfWeek day = CommonUtils.enumLookup(dayStr, DayOfWeek.class);
				int ord = convertToBWeekday(day).getOrdinal();
				ordinals.add(ord);
			}
		}

		int[] ordinalArray = ArrayUtils.toPrimitive(ordinals.toArray(new Integer[0] ));
		return BEnumSet.make(ordinalArray, BWeekday.sunday.getRange());
	}

	/**
	 * Always holds exactly one ordinal. A null or unknown week name reaches convertToBWeekOfMonth
	 * as null, which throws.
	 */
	private static BEnumSet makeWeekOfMonthSet( MaintenanceEventDto.Schedule schedule )
	{
		List<Integer> ordinals = new ArrayList<>(7);
		WeekOfMonth weekOfMonth = CommonUtils.enumLookup(schedule.getWeekOfMonth(), WeekOfMonth.class);
		int ord = convertToBWeekOfMonth(weekOfMonth).getOrdinal();
		ordinals.add(ord);

		int[] ordinalArray = ArrayUtils.toPrimitive(ordinals.toArray(new Integer[0] ));
		return BEnumSet.make(ordinalArray, BWeekday.sunday.getRange());
	}

	/**
	 * Always holds exactly one ordinal. MARCH becomes BMonth.march, which convertToMonth reads
	 * back as MARCH.
	 */
	private static BEnumSet makeMonthOfYearSet( MaintenanceEventDto.Schedule schedule )
	{
		List<Integer> ordinals = new ArrayList<>(7);
		Month monthOfYear = CommonUtils.enumLookup(schedule.getMonthOfYear(), Month.class);
		int ord = convertToBMonth(monthOfYear).getOrdinal();
		ordinals.add(ord);

		int[] ordinalArray = ArrayUtils.toPrimitive(ordinals.toArray(new Integer[0] ));
		return BEnumSet.make(ordinalArray, BMonth.january.getRange());
	}

	/**
	 * A BInstructions is created only when at least one of instructions, email or collection ids
	 * is present, and each present part fills it in. Device handles are resolved here, so an
	 * unknown or malformed device id fails the create before the schedule is added.
	 */
	private static BInstructions convertToBInstructions(MaintenanceEventDto event)
	{
		BInstructions bInstructions = null;

		// event instructions
		if( event != null && event.getInstructions() != null )
		{
			bInstructions = new BInstructions();
			MaintenanceEventDto.Instructions instructions = event.getInstructions();
			if( instructions.getPersonnel() != null )
			{
				bInstructions.setPersonnel( instructions.getPersonnel() );
			}
			if( instructions.getTools() != null )
			{
				bInstructions.setTools( instructions.getTools() );
			}
			if( instructions.getProcess() != null )
			{
				bInstructions.setProcess( instructions.getProcess() );
			}
			// User links are always set whenever instructions are present; a null list becomes an
			// empty default list.
			bInstructions.setUserLinks( convertToUserLinks(instructions) );
		}

		// email
		if( event != null && event.getEmail() != null )
		{
			MaintenanceEventDto.Email email = event.getEmail();
			if( email != null )
			{
				if( bInstructions == null )
				{
					bInstructions = new BInstructions();
				}

				if( email.getFrom() != null )
				{
					bInstructions.setEmailFrom( email.getFrom() );
				}

				if( email.getRecipients() != null )
				{
					bInstructions.setEmailRecipients( email.getRecipients() );
				}

				if( email.getSubject() != null )
				{
					bInstructions.setEmailSubject( BFormat.make( email.getSubject()) );
				}

				if( email.getBody() != null )
				{
					bInstructions.setEmailBody( BFormat.make( email.getBody()) );
				}
			}
		}

		// collection identifiers of devices controlled by the maintenance event
		if( event != null && event.getCollectionIds() != null && !event.getCollectionIds().isEmpty() )
		{
			if( bInstructions == null )
			{
				bInstructions = new BInstructions();
			}

			// Devices are stored as component handle strings, not collection ids.
			bInstructions.setDevices(getComponentHandles (event));
		}

		return bInstructions;
	}

	/**
	 * Starts from the default empty list and appends each link as a BString, reassigning the
	 * returned list each time. On update this replaces the previous links, including with an empty
	 * list when the template has none.
	 */
	private static BValueList convertToUserLinks(MaintenanceEventDto.Instructions instructions)
	{
		BValueList userLinks = BValueList.DEFAULT;
		if( instructions.getUserLinks() != null )
		{
			for( String link : instructions.getUserLinks() )
			{
				userLinks = BValueList.add(userLinks, BString.make(link));
			}
		}
		return userLinks;
	}

	/**
	 * Duplicate ids are collapsed by the HashSet first, so repeated ids give one handle each, in
	 * no fixed order. Each id must be a valid UUID and name a device, or the call throws at the
	 * first bad id.
	 */
	private static BValueList getComponentHandles(MaintenanceEventDto event)
	{
		BValueList componentHandles = BValueList.DEFAULT;
		Set<String> collectionIds = new HashSet<>(event.getCollectionIds());
		for( String collectionId : collectionIds )
		{
			if( ! CommonUtils.isValidUUID(collectionId) )
			{
				throw new InvalidParameterException( MessageKeys.DEVICE_INVALID_ID, collectionId);
			}

			BComponent component = EnvironetUtils.getDevice(collectionId);
			if( component != null )
			{
				componentHandles = BValueList.add(componentHandles,
					BString.make( component.getHandleOrd().toString(null)) );
			}
			else
			{
				throw new InvalidParameterException( MessageKeys.DEVICE_ID_NOT_FOUND, collectionId);
			}
		}
		return componentHandles;
	}

	/**
	 * Converts each component through NiagaraComponentService and drops any that convert to null.
	 */
	private static List<NiagaraComponentDto> getComponents( List<BComponent> componentList, Context cx )
	{
		List<NiagaraComponentDto> niagaraComponentDtos = new ArrayList<>();
		for( BComponent component : componentList )
		{
			NiagaraComponentDto niagaraComponentDto = NiagaraComponentService.convertToDto(component, cx);
			if(niagaraComponentDto != null)
			{
				niagaraComponentDtos.add(niagaraComponentDto);
			}
		}
		return niagaraComponentDtos;
	}

	/**
	 * Maps components to device uuids and drops those without one, so the list can be shorter than
	 * the component list.
	 */
	private static List<String> getCollectionIds( List<BComponent> componentList )
	{
		return componentList.stream().map(DeviceDataUtils::getDeviceUuid).filter(uuid -> uuid != null).collect(Collectors.toList());
	}

	/**
	 * Returns null when there are no instructions or links, and otherwise the string form of each
	 * stored link.
	 */
	private static List<String> getUserLinks(BInstructions bInstructions)
	{
		List<String> userLinks = null;
		if(bInstructions != null && bInstructions.getUserLinks() != null)
		{
			userLinks = new ArrayList<>();
			for( int i = 0; i < bInstructions.getUserLinks().size(); i++ )
			{
				userLinks.add(bInstructions.getUserLinks().get(i).toString());
			}
		}
		return userLinks;
	}

	/**
	 * Returns an empty list when the weekday set is null or empty. Any ordinal outside 0 to 6
	 * throws through convertToDayOfWeek.
	 */
	private static List<String> convertToWeekDays(BSchedule bSchedule)
	{
		List<String> weekDays = new ArrayList<>();
		int[] days = bSchedule.getWeekdaySchedule().getSet() == null ? null : bSchedule.getWeekdaySchedule().getSet().getOrdinals();
		if(days != null && days.length > 0)
		{
			for( int day : days )
			{
				weekDays.add(convertToDayOfWeek( day ).name());
			}
		}
		return weekDays;
	}

	/**
	 * Ordinal 3 gives WEDNESDAY; 7 or a negative ordinal raises SCHEDULE_UNKNOWN_DAY_ORDINAL.
	 */
	private static DayOfWeek convertToDayOfWeek(int bWeekDayOrdinal)
	{
		DayOfWeek dayOfWeek = null;
		// BWeekday ordinals start at sunday
		switch( bWeekDayOrdinal )
		{
			case 0:
				dayOfWeek = DayOfWeek.SUNDAY;
				break;
			case 1:
				dayOfWeek = DayOfWeek.MONDAY;
				break;
			case 2:
				dayOfWeek = DayOfWeek.TUESDAY;
				break;
			case 3:
				dayOfWeek = DayOfWeek.WEDNESDAY;
				break;
			case 4:
				dayOfWeek = DayOfWeek.THURSDAY;
				break;
			case 5:
				dayOfWeek = DayOfWeek.FRIDAY;
				break;
			case 6:
				dayOfWeek = DayOfWeek.SATURDAY;
				break;
			default:
				break;
		}
		if(dayOfWeek == null)
		{
			throw new InvalidParameterException( MessageKeys.SCHEDULE_UNKNOWN_DAY_ORDINAL, bWeekDayOrdinal );
		}
		return dayOfWeek;
	}

	/**
	 * Only the first ordinal in the set is read. Ordinals 1 to 6 give FIRST to LAST, and any other
	 * value, or an empty set, throws, so a stored schedule with such a value fails to convert.
	 */
	private static String convertToWeekOfMonth(BSchedule bSchedule)
	{
		WeekOfMonth weekOfMonth = null;
		int[] weeks = bSchedule.getWeekofMonth().getSet() == null ? null : bSchedule.getWeekofMonth().getSet().getOrdinals();
		if(weeks != null && weeks.length != 0)
		{
			// BWeekOfMonth ordinals
			switch( weeks[0] )
			{
				case 1:
					weekOfMonth = WeekOfMonth.FIRST;
					break;
				case 2:
					weekOfMonth = WeekOfMonth.SECOND;
					break;
				case 3:
					weekOfMonth = WeekOfMonth.THIRD;
					break;
				case 4:
					weekOfMonth = WeekOfMonth.FOURTH;
					break;
				case 5:
					weekOfMonth = WeekOfMonth.FIFTH;
					break;
				case 6:
					weekOfMonth = WeekOfMonth.LAST;
					break;
				default:
					break;
			}
			if(weekOfMonth == null)
			{
				throw new InvalidParameterException(MessageKeys.SCHEDULE_UNKNOWN_WEEK_ORDINAL, weeks[0], bSchedule.getScheduleName());
			}
		}
		else
		{
			throw new InvalidParameterException(MessageKeys.SCHEDULE_MISSING_WEEK_OF_MONTH);
		}

		return weekOfMonth.name();
	}

	/**
	 * The emptiness check uses the ordinals, but the month itself comes from getFirstInSet.
	 * Ordinal 11 gives DECEMBER.
	 */
	private static String convertToMonth(BSchedule bSchedule)
	{
		Month month = null;
		int[] months = bSchedule.getMonthSchedule().getSet() == null ? null : bSchedule.getMonthSchedule().getSet().getOrdinals();
		if( months != null && months.length !=0 )
		{
			BMonth bMonth;
			try
			{
				// use the first month in the set
				BMonthSchedule monthSchedule = bSchedule.getMonthSchedule();
				BEnumSet monthSet = monthSchedule.getSet();
				bMonth = BMonth.make( MaintenanceSchedulerUtils.getFirstInSet(monthSet));

			}
			catch( IllegalArgumentException e )
			{
				// A month value BMonth.make rejects is reported with the schedule name, keeping
				// the original exception as the cause.
				throw new RuntimeException(String.format("Invalid value for Month found in niagara schedule %s",
					bSchedule.getScheduleName()), e);
			}

			// BMonth ordinals start at january
			switch( bMonth.getOrdinal() )
			{
				case 0:
					month = Month.JANUARY;
					break;
				case 1:
					month = Month.FEBRUARY;
					break;
				case 2:
					month = Month.MARCH;
					break;
				case 3:
					month = Month.APRIL;
					break;
				case 4:
					month = Month.MAY;
					break;
				case 5:
					month = Month.JUNE;
					break;
				case 6:
					month = Month.JULY;
					break;
				case 7:
					month = Month.AUGUST;
					break;
				case 8:
					month = Month.SEPTEMBER;
					break;
				case 9:
					month = Month.OCTOBER;
					break;
				case 10:
					month = Month.NOVEMBER;
					break;
				case 11:
					month = Month.DECEMBER;
					break;
				default:
					break;
			}
			if(month == null)
			{
				throw new RuntimeException(String.format("Unknown value of Month found in niagara schedule %s : %s",
					bSchedule.getScheduleName(), bMonth.toString(null)));
			}
		}
		else
		{
			throw new InvalidParameterException( MessageKeys.SCHEDULE_MISSING_MONTH_OF_YEAR, bSchedule.getScheduleName());
		}
		return month.name();
	}

	/**
	 * Null input throws. All seven DayOfWeek constants are listed, so a non-null day always gives
	 * a non-null BWeekday.
	 */
	private static BWeekday convertToBWeekday(DayOfWeek dayOfWeek )
	{
		BWeekday bWeekDay = null;
		if(dayOfWeek == null)
		{
			throw new RuntimeException( "Day of week not provided");
		}
		switch( dayOfWeek )
		{
			case SUNDAY:
				bWeekDay = BWeekday.sunday;
				break;
			case MONDAY:
				bWeekDay = BWeekday.monday;
				break;
			case TUESDAY:
				bWeekDay = BWeekday.tuesday;
				break;
			case WEDNESDAY:
				bWeekDay = BWeekday.wednesday;
				break;
			case THURSDAY:
				bWeekDay = BWeekday.thursday;
				break;
			case FRIDAY:
				bWeekDay = BWeekday.friday;
				break;
			case SATURDAY:
				bWeekDay = BWeekday.saturday;
				break;
			default:
				break;
		}
		return bWeekDay;
	}

	/**
	 * Null input throws. Each listed WeekOfMonth constant maps to the BWeekOfMonth of the same
	 * position, with LAST mapped to lastWeek.
	 */
	private static BWeekOfMonth convertToBWeekOfMonth(WeekOfMonth weekOfMonth )
	{
		BWeekOfMonth bWeekOfMonth = null;
		if(weekOfMonth == null)
		{
			throw new RuntimeException( "Week of month not provided");
		}
		switch( weekOfMonth )
		{
			case FIRST:
				bWeekOfMonth = BWeekOfMonth.first;
				break;
			case SECOND:
				bWeekOfMonth = BWeekOfMonth.second;
				break;
			case THIRD:
				bWeekOfMonth = BWeekOfMonth.third;
				break;
			case FOURTH:
				bWeekOfMonth = BWeekOfMonth.fourth;
				break;
			case FIFTH:
				bWeekOfMonth = BWeekOfMonth.fifth;
				break;
			case LAST:
				bWeekOfMonth = BWeekOfMonth.lastWeek;
				break;
			default:
				break;
		}
		return bWeekOfMonth;
	}

	/**
	 * Null input throws. All twelve Month constants are listed, so a non-null month always gives a
	 * non-null BMonth.
	 */
	private static BMonth convertToBMonth( Month month )
	{
		BMonth bMonth = null;
		if(month == null)
		{
			throw new RuntimeException( "Month not provided");
		}
		switch( month )
		{
			case JANUARY:
				bMonth = BMonth.january;
				break;
			case FEBRUARY:
				bMonth = BMonth.february;
				break;
			case MARCH :
				bMonth = BMonth.march;
				break;
			case APRIL:
				bMonth = BMonth.april;
				break;
			case MAY:
				bMonth = BMonth.may;
				break;
			case JUNE:
				bMonth = BMonth.june;
				break;
			case JULY:
				bMonth = BMonth.july;
				break;
			case AUGUST:
				bMonth = BMonth.august;
				break;
			case SEPTEMBER :
				bMonth = BMonth.september;
				break;
			case OCTOBER:
				bMonth = BMonth.october;
				break;
			case NOVEMBER:
				bMonth = BMonth.november;
				break;
			case DECEMBER:
				bMonth = BMonth.december;
				break;
			default:
				break;
		}
		return bMonth;
	}
	private static MaintenanceEventDto convertToDto(BTaskValue task, Context cx )
	{
		return convertToDto( task, true, cx );
	}

	/**
	 * State, actual and scheduled times, notes and instructions come from the task. Devices are
	 * read from the performed instructions, and scheduledBy is set only when the task has a
	 * non-blank schedule uuid.
	 */
	private static MaintenanceEventDto convertToDto(BTaskValue task, boolean setComponents, Context cx )
	{
		MaintenanceEventDto event = new MaintenanceEventDto();
		event.setUuid(task.getUuid());
		if( task.getScheduleUuid() != null && !task.getScheduleUuid().trim().isEmpty() )
		{
			event.setScheduledBy(task.getScheduleUuid());
		}
		event.setTitle(task.getTaskName());
		event.setState(task.getTaskStateString());
		// convertToDate turns an unset or zero time into null, so a task not yet started has no
		// actual start.
		event.setActualStart( convertToDate(task.getActualStart()) );
		event.setActualEnd( convertToDate(task.getActualEnd()) );
		event.setScheduledStart( convertToDate(task.getScheduledStart()));
		event.setScheduledEnd(convertToDate(task.getScheduledEnd()));
		event.setNotes(task.getNotes());
		event.setAutomaticMode( task.getAutomaticMode());
		event.setEventType( task.getEventType().getTag());
		List<BComponent> components = MaintenanceSchedulerUtils.getComponents(task.getPerformed(), null);
		if( setComponents )
		{
			event.setComponents(getComponents(components, cx));
		}
		event.setCollectionIds(getCollectionIds(components));

		if( task.getPerformed() != null )
		{
			event.setInstructions(convertInstructionsToEntity(task.getPerformed()));
		}
		MaintenanceEventDto.Email email = new MaintenanceEventDto.Email();
		email.setFrom( task.getPerformed().getEmailFrom() );
		email.setRecipients( task.getPerformed().getEmailRecipients() );
		email.setSubject( task.getPerformed().getEmailSubject().getFormat() );
		email.setBody( task.getPerformed().getEmailBody().getFormat() );
		event.setEmail(email);
		return event;
	}

	private static void validateEventDtoForCreate(MaintenanceEventDto eventDto)
	{
		// throws invalid parameter exception
		validateEvent(eventDto, true );
	}

	private static void validateEventTemplateForUpdate(MaintenanceEventDto template)
	{
		// throws invalid parameter exception
		validateEvent(template, false );
	}

	/**
	 * Create requires state SCHEDULED, a recurrence, a duration and, unless the recurrence is NOW,
	 * a start time. Update accepts any known state and checks optional fields only when they are
	 * present. Invalid input raises InvalidParameterException before anything in the station
	 * changes.
	 */
	private static void validateEvent(MaintenanceEventDto event, boolean forCreate)
	{
		if(event == null)
		{
			throw new InvalidParameterException( MessageKeys.MAINTENANCE_NULL_DEFINITION);
		}
		if( event.getState() != null )
		{
			MaintenanceEventDto.State state = CommonUtils.enumLookup(event.getState(), MaintenanceEventDto.State.class);
			if(state == null)
			{
				throw new InvalidParameterException( MessageKeys.MAINTENANCE_UNKNOWN_STATE, event.getState());
			}
			else if(forCreate && !MaintenanceEventDto.State.SCHEDULED.equals(state))
			{
				throw new InvalidParameterException( MessageKeys.MAINTENANCE_ONLY_CREATE_SCHEDULED);
			}

		}
		else if(forCreate)
		{
			throw new InvalidParameterException( MessageKeys.MAINTENANCE_NULL_STATE);
		}

		// Event type is checked only on create; on update it is not applied to schedules or tasks.
		if( forCreate && event.getEventType() != null && !event.getEventType().isEmpty() )
		{
			try
			{
				BEventType.make(event.getEventType());
			}
			catch( InvalidEnumException e )
			{
				throw new InvalidParameterException(
					MessageKeys.MAINTENANCE_INVALID_EVENT_TYPE, e, event.getEventType());
			}
		}


		if(forCreate && (event.getSchedule() == null || StringUtils.isNullOrBlank( event.getSchedule().getRecurrence() )))
		{
			throw new InvalidParameterException( MessageKeys.MAINTENANCE_NULL_RECURRENCE );
		}
		if(event.getSchedule() != null)
		{
			String recurrenceStr = event.getSchedule().getRecurrence();
			MaintenanceEventDto.Recurrence recurrence = CommonUtils.enumLookup(recurrenceStr, MaintenanceEventDto.Recurrence.class);
			if( recurrenceStr != null && recurrence == null)
			{
				throw new InvalidParameterException( MessageKeys.MAINTENANCE_INVALID_RECURRENCE, recurrenceStr );
			}

			// A 30000 ms duration is below 60000 ms and is rejected on create and update alike.
			if(event.getSchedule().getDuration() != null && event.getSchedule().getDuration() < BRelTime.makeMinutes(MIN_DURATION_IN_MINUTES).getMillis())
			{
				MessageKeys errorText = MessageKeys.SCHEDULE_MINIMUM_DURATION_SINGLE;
				throw new InvalidParameterException(errorText, MIN_DURATION_IN_MINUTES);
			}
			if(forCreate && event.getSchedule().getDuration() == null)
			{
				throw new InvalidParameterException(MessageKeys.SCHEDULE_NULL_DURATION );
			}

			boolean now = MaintenanceEventDto.Recurrence.NOW.equals(recurrence);
			// On update the inner check runs only when a start time is present, so updates never
			// require one.
			if( !now && (forCreate || event.getSchedule().getStartTime() != null ))
			{
				if( event.getSchedule().getStartTime() == null )
				{
					throw new InvalidParameterException( MessageKeys.SCHEDULE_NULL_TIME);
				}
			}
			// A general 1 to 31 bound; a yearly absolute schedule is later held to its month's
			// real length.
			if(
				event.getSchedule().getDayOfMonth() != null
					&& (event.getSchedule().getDayOfMonth() <1 || event.getSchedule().getDayOfMonth() >31)
			)
			{
				throw new InvalidParameterException( MessageKeys.SCHEDULE_INVALID_DAY_OF_MONTH, event.getSchedule().getDayOfMonth());
			}
			List<String> daysOfWeek = event.getSchedule().getDaysOfWeek();
			if( CollectionUtils.isNotEmpty(daysOfWeek))
			{
				for( String dayStr : daysOfWeek )
				{
					if( dayStr != null && CommonUtils.enumLookup(dayStr, DayOfWeek.class ) == null)
					{
						throw new InvalidParameterException( MessageKeys.SCHEDULE_UNKNOWN_WEEK_DAY, dayStr );
					}
				}
			}
			// A week of month is meaningless without weekdays, so one is always required alongside
			// the other.
			if( event.getSchedule().getWeekOfMonth() != null )
			{
				if( CommonUtils.enumLookup(event.getSchedule().getWeekOfMonth(), WeekOfMonth.class ) == null )
				{
					throw new InvalidParameterException(MessageKeys.SCHEDULE_INVALID_WEEK_OF_MONTH,
						event.getSchedule().getWeekOfMonth() );
				}
				if( CollectionUtils.isEmpty(event.getSchedule().getDaysOfWeek()) )
				{
					throw new InvalidParameterException( MessageKeys.SCHEDULE_MISSING_WEEK_DAY);
				}
			}
			// Month names are checked here, before the recurrence rules, so
			// validateMonthlyParameters can rely on a known month.
			if( event.getSchedule().getMonthOfYear() != null )
			{
				Month month = CommonUtils.enumLookup(event.getSchedule().getMonthOfYear(), Month.class);
				if( month == null )
				{
					throw new InvalidParameterException(MessageKeys.SCHEDULE_INVALID_MONTH,
						event.getSchedule().getMonthOfYear() );
				}
			}
			if( recurrence != null )
			{
				validateScheduleRecurrenceParameters(event);
			}
		}


	}

	/**
	 * Called only with a non-null recurrence, so the switch never gets null. NOW needs no extra
	 * fields.
	 */
	private static void validateScheduleRecurrenceParameters(MaintenanceEventDto event)
	{
		MaintenanceEventDto.Recurrence recurrence = CommonUtils.enumLookup(event.getSchedule().getRecurrence(), MaintenanceEventDto.Recurrence.class);
		switch( recurrence )
		{
			case ONCE:
				Date runDate = event.getSchedule().getStartTime();
				if( runDate == null )
				{
					throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DATE);
				}
				else if( runDate.before(new Date() ) )
				{
					throw new InvalidParameterException(MessageKeys.MAINTENANCE_SET_IN_PAST, runDate.toString( ));
				}
				break;
			case WEEKLY:
				if(CollectionUtils.isEmpty( event.getSchedule().getDaysOfWeek()))
				{
					throw new InvalidParameterException( MessageKeys.SCHEDULE_MISSING_WEEKLY_DAYS);
				}
				break;
			case MONTHLY:
				validateMonthlyParameters(event.getSchedule(), MaintenanceEventDto.Recurrence.MONTHLY);
				break;
			case YEARLY:
				if(event.getSchedule().getMonthOfYear() == null)
				{
					throw new InvalidParameterException( MessageKeys.SCHEDULE_MISSING_MONTH);
				}
				validateMonthlyParameters(event.getSchedule(), MaintenanceEventDto.Recurrence.YEARLY);
				break;
			default:
				break;
		}
	}

	/**
	 * A relative schedule needs a week of month and exactly one weekday. An absolute one needs a
	 * day of month, checked against 1 to 31 for MONTHLY and against the chosen month's length for
	 * YEARLY.
	 */
	private static void validateMonthlyParameters(MaintenanceEventDto.Schedule schedule, MaintenanceEventDto.Recurrence recurrence)
	{
		if(schedule.getRelativeDayOfMonth() == null)
		{
			throw new InvalidParameterException( MessageKeys.SCHEDULE_MISSING_RELATIVE_DAY_FLAG );
		}
		if( schedule.getRelativeDayOfMonth() )
		{
			if(schedule.getWeekOfMonth() == null)
			{
				throw new InvalidParameterException( MessageKeys.SCHEDULE_MISSING_WEEK_OF_MONTH);
			}
			if( CollectionUtils.isEmpty(schedule.getDaysOfWeek()))
			{
				throw new InvalidParameterException(MessageKeys.SCHEDULE_MISSING_WEEK_DAY);
			}
			if( schedule.getDaysOfWeek().size() > 1 )
			{
				throw new InvalidParameterException(MessageKeys.SCHEDULE_MAXIMUM_WEEK_DAYS);
			}
		}
		else
		{
			if( schedule.getDayOfMonth() == null )
			{
				throw new InvalidParameterException(MessageKeys.SCHEDULE_MISSING_DAY_OF_MONTH);
			}
			int day = schedule.getDayOfMonth();
			if( MaintenanceEventDto.Recurrence.MONTHLY.equals(recurrence))
			{
				if( day < 1 || day > 31)
				{
					throw new InvalidParameterException(MessageKeys.SCHEDULE_INVALID_DAY_OF_MONTH, day);
				}
			}
			else
			{
				Month month = CommonUtils.enumLookup(schedule.getMonthOfYear(), Month.class);
				// length(false) is the non-leap length, so day 29 with FEBRUARY exceeds 28 and is
				// rejected even for leap years.
				if( day < 1 || day > month.length(false))
				{
					throw new InvalidParameterException(MessageKeys.SCHEDULE_DAY_OUT_OF_RANGE,
						day, month.getDisplayName(TextStyle.FULL, Locale.getDefault()), month.length(false));
				}
			}
		}
	}

	/**
	 * The recurrence of a schedule cannot change. The template's recurrence is compared, ignoring
	 * case, with the one derived from the stored selector, so weekly against WEEKLY passes and
	 * MONTHLY against WEEKLY fails. Notes are rejected because schedules have none.
	 */
	private static void validateTemplateChangesToEvent( MaintenanceEventDto template, BSchedule bSchedule)
	{
		if(template.getSchedule() != null)
		{
			String templateRecurrence = template.getSchedule().getRecurrence();
			String currentRecurrence = convertScheduleToEntity(bSchedule).getRecurrence();
			if(templateRecurrence != null && currentRecurrence != null && !templateRecurrence.equalsIgnoreCase(currentRecurrence))
			{
				throw new InvalidParameterException( MessageKeys.MAINTENANCE_CANNOT_CHANGE_RECURRENCE );
			}
		}

		if(template.getNotes() != null)
		{
			throw new InvalidParameterException( MessageKeys.MAINTENANCE_NO_SCHEDULE_NOTES );
		}
	}

	/**
	 * Only a requested state is checked for tasks; other template fields that do not apply are
	 * ignored when changes are applied.
	 */
	private static void validateTemplateChangesToEvent(MaintenanceEventDto template, BTaskValue task)
	{
		if(template.getState() != null)
		{
			validateStateChange(template, task);
		}

		// we don't validate the rest of the request change, we just ignore parts that can't be changed
	}

	/**
	 * Returns false when the requested state equals the task's current state, so no move is made.
	 * Returns true when it equals the task's next state. Any other request throws, so a task can
	 * advance at most one step per update.
	 */
	private static boolean validateStateChange(MaintenanceEventDto template, BTaskValue task)
	{

		MaintenanceEventDto.State stateToChangeTo = CommonUtils.enumLookup(template.getState(), MaintenanceEventDto.State.class);
		if(stateToChangeTo == null)
		{
			throw new RuntimeException( "Unknown Maintenance event state: "+template.getState() );
		}
		MaintenanceEventDto.State taskState = CommonUtils.enumLookup(task.getTaskStateString(), MaintenanceEventDto.State.class);
		if( taskState == null )
		{
			throw new RuntimeException( String.format("Unknown state '%s' in event '%s' uuid: %s",
				task.getTaskStateString(),
				task.getTaskName(),
				task.getUuid()));
		}
		// decode the task's encoded form before reading its next state; the result is not used
		BTaskValue.staticDecodeFromString(task.encodeToString());
		MaintenanceEventDto.State nextState = CommonUtils.enumLookup(task.getNextTaskStateString(), MaintenanceEventDto.State.class);

		boolean stateChange;
		if( stateToChangeTo.equals(taskState))
		{
			stateChange = false;
		}
		else if( stateToChangeTo.equals(nextState) )
		{
			stateChange = true;
		}
		else
		{
			throw new InvalidParameterException(MessageKeys.MAINTENANCE_INVALID_STATE_CHANGE );
		}
		return stateChange;
	}

	/**
	 * The schedule fields are applied first. Devices, email and instruction fields change only
	 * when the schedule already has instructions, because none are created here.
	 */
	private static void applyTemplateChangesToEvent(MaintenanceEventDto template, BSchedule bSchedule)
	{
		// apply all attributes allowed to change
		if(template.getSchedule() != null)
		{
			setSchedule(bSchedule, template.getSchedule());
		}
		if(template.getTitle() != null)
		{
			bSchedule.setScheduleName( template.getTitle() );
		}
		if(template.getCollectionIds() != null && !template.getCollectionIds().isEmpty() && bSchedule.getInstructions() != null)
		{
			bSchedule.getInstructions().setDevices( getComponentHandles(template) );
		}
		if( template.getAutomaticMode() != null )
		{
			bSchedule.setAutomaticMode(template.getAutomaticMode());
		}

		applyEmailTemplateToInstructions(template.getEmail(), bSchedule.getInstructions());
		applyInstructionsTemplate(template.getInstructions(), bSchedule.getInstructions());
	}

	/**
	 * A state change needs the task value to sit under a BTask, which performs the transition.
	 * Notes, devices, email and instructions all go to the task's performed instructions.
	 */
	private static void applyTemplateChangesToEvent(MaintenanceEventDto template, BTaskValue taskValue)
	{
		if(template.getState() != null)
		{
			if( !(taskValue.getParent() instanceof BTask ) )
			{
				throw new InvalidParameterException(MessageKeys.MAINTENANCE_UNKNOWN_TASK, taskValue.getTaskName() );
			}
			// validateStateChange runs again here and returns whether to advance, so a request for
			// the current state changes nothing.
			if( validateStateChange(template, taskValue))
			{
				BTask task = (BTask) taskValue.getParent();
				moveTaskToNextState(task, taskValue);
			}
		}
		if(template.getNotes() != null)
		{
			taskValue.setNotes(template.getNotes());
		}
		if(template.getCollectionIds() != null && !template.getCollectionIds().isEmpty())
		{
			taskValue.getPerformed().setDevices(getComponentHandles(template));
		}
		// apply all attributes allowed to change
		applyEmailTemplateToInstructions(template.getEmail(), taskValue.getPerformed());
		applyInstructionsTemplate(template.getInstructions(), taskValue.getPerformed());
	}

	/**
	 * When both are present, personnel, tools and process change only if given, while user links
	 * are always replaced.
	 */
	private static void applyInstructionsTemplate(MaintenanceEventDto.Instructions template, BInstructions instructions)
	{
		if(template != null && instructions != null)
		{
			if(template.getPersonnel() != null)
			{
				instructions.setPersonnel( template.getPersonnel());
			}
			if(template.getTools() != null)
			{
				instructions.setTools( template.getTools());
			}
			if(template.getProcess() != null)
			{
				instructions.setProcess( template.getProcess());
			}
			instructions.setUserLinks( convertToUserLinks(template ));
		}
	}

	/**
	 * Each email field present in the template overwrites the stored one; subject and body are
	 * stored as BFormat patterns.
	 */
	private static void applyEmailTemplateToInstructions(MaintenanceEventDto.Email template, BInstructions instructions)
	{
		if(template != null && instructions != null)
		{
			if(template.getRecipients() != null)
			{
				instructions.setEmailRecipients(template.getRecipients());
			}
			if(template.getFrom() != null)
			{
				instructions.setEmailFrom(template.getFrom());
			}
			if(template.getSubject() != null)
			{
				instructions.setEmailSubject(BFormat.make(template.getSubject()));
			}
			if(template.getBody() != null)
			{
				instructions.setEmailBody(BFormat.make(template.getBody()));
			}
		}
	}

	/**
	 * Advances exactly one step: pending to ready, ready to begun, active to finished, complete to
	 * closed. A task in none of these states is left as it is.
	 */
	private static void moveTaskToNextState(BTask task, BTaskValue taskValue)
	{
		if(taskValue.isPending())
		{
			taskValue.ready(task);
		}
		else if(taskValue.isReady())
		{
			taskValue.begin(task);
		}
		else if(taskValue.isActive())
		{
			taskValue.finish(task);
		}
		else if(taskValue.isComplete())
		{
			taskValue.close(task);
		}
	}

	/**
	 * A null time, or one at or before zero millis, gives null, so an unset station time appears
	 * as a missing date in the DTO.
	 */
	private static Date convertToDate(BAbsTime absTime)
	{
		Date date = null;
		if(absTime != null && absTime.getMillis() > 0)
		{
			date = new Date( absTime.getMillis() );
		}
		return date;
	}
}
