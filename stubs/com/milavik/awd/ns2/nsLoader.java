/*
 * Stand-in for the maker's NetServer (com.milavik.awd.ns2.nsLoader), which no registry serves.
 * Written for this project from its callers. It runs jobs in this VM from a job table, an XML
 * file (a path, or else a classpath resource) of this form:
 *
 *   <jobs>
 *     <job name="ProcessPOST">
 *       <task name="WebPOST" class="com.milavik.websrvxml.NSProcessWebPOST">
 *         <configData>...</configData>          (optional, handed to the task)
 *       </task>
 *     </job>
 *   </jobs>
 *
 * Sources given to uploadSource are kept in memory, per application (the whiteboard's appName
 * child) and drawer (its drawerId child).
 */
package com.milavik.awd.ns2;

import com.milavik.awd.ns2.jobManager.ke.keTaskBase;
import com.milavik.awd.util.ClassCache;
import com.milavik.awd.util.awdError;
import com.milavik.awd.util.log;
import com.milavik.awd.util.whiteboard.wbDataset;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class nsLoader
{
	public static final String tagDrawerId = "drawerId";

	private static final TraceFlag trace = new TraceFlag(0L);
	private static final Map<String, byte[]> drawers = new ConcurrentHashMap<>();

	/** The loaded job table: job name to its tasks in order; null while not running. */
	private static volatile Map<String, List<keTaskBase>> jobs = null;

	/**
	 * Loads the job table named by the CONFIG=location argument. When it cannot be loaded the
	 * NetServer stays stopped.
	 */
	public static synchronized void startNetserver(String[] args, int instances)
	{
		String location = null;
		for (String arg : args)
			if (arg.startsWith("CONFIG="))
				location = arg.substring("CONFIG=".length());

		try {
			jobs = loadJobs(location);
		} catch (Exception e) {
			log.log(e, "The NetServer could not load its job table from " + location);
		}
	}

	public static boolean nsIsRunning()
	{
		return jobs != null;
	}

	public static synchronized void shutdownNetserver(int mode)
	{
		jobs = null;
	}

	/**
	 * Runs the tasks of the job named by the whiteboard's jobName child, stopping at the first that
	 * fails, and sets jobReturnCode, jobReturnCodeDescription and jobLastObject.
	 */
	public static void runJob(wbDataset wb)
	{
		Map<String, List<keTaskBase>> table = jobs;
		String jobName = wb.getChildText("jobName");
		int rc = 0;
		String description = "Job completed";
		String last = "";

		if (table == null) {
			rc = 1;
			description = "The NetServer is not running";
		} else if (!table.containsKey(jobName)) {
			rc = 2;
			description = "Unknown job: " + jobName;
		} else {
			for (keTaskBase task : table.get(jobName)) {
				last = task.getTaskName();
				try {
					rc = task.execute(wb, trace);
					if (rc != 0)
						description = last + " returned " + rc;
				} catch (awdError e) {
					rc = 3;
					description = e.getCode() + ": " + e.getMessage();
				}
				if (rc != 0)
					break;
			}
		}

		wb.setChildText("jobReturnCode", String.valueOf(rc));
		wb.setChildText("jobReturnCodeDescription", description);
		wb.setChildText("jobLastObject", last);
	}

	public static void uploadSource(wbDataset wb, byte[] data)
	{
		drawers.put(drawerKey(wb), data);
	}

	/** The bytes last uploaded for the whiteboard's application and drawer, or null. */
	public static byte[] getImage(wbDataset wb)
	{
		return drawers.get(drawerKey(wb));
	}

	private static String drawerKey(wbDataset wb)
	{
		return wb.getChildText("appName") + "/" + wb.getChildText(tagDrawerId);
	}

	private static Map<String, List<keTaskBase>> loadJobs(String location) throws Exception
	{
		SAXReader reader = new SAXReader();
		Document table;
		File file = new File(location);
		if (file.isFile()) {
			table = reader.read(file);
		} else {
			try (InputStream in = nsLoader.class.getClassLoader().getResourceAsStream(location)) {
				if (in == null)
					throw new IllegalArgumentException("No job table at " + location);
				table = reader.read(in);
			}
		}

		ClassCache classes = new ClassCache();
		Map<String, List<keTaskBase>> loaded = new HashMap<>();
		for (Element job : table.getRootElement().elements("job")) {
			List<keTaskBase> tasks = new ArrayList<>();
			for (Element taskEl : job.elements("task")) {
				String className = taskEl.attributeValue("class");
				keTaskBase task = (keTaskBase) classes.newClass(className);
				Element config = taskEl.element("configData");
				task.setTaskInfo(taskEl.attributeValue("name", className), config == null ? null : new wbDataset(config));
				tasks.add(task);
			}
			loaded.put(job.attributeValue("name"), tasks);
		}
		return loaded;
	}
}
