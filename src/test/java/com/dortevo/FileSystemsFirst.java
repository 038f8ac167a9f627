package com.dortevo;

import java.nio.file.spi.FileSystemProvider;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Lists the installed file-system providers once, outside Robolectric's sandbox. Robolectric's first
 * test in a fresh temp dir opens a jar file system; were the providers listed then, sshd-sftp's
 * provider (for the stand-in SFTP server) would load its helpers through the sandbox's class loader
 * and fail to cast them.
 */
public class FileSystemsFirst extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		FileSystemProvider.installedProviders();
	}
}
