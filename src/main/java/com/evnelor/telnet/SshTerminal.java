/*
 * Opens an SSH shell channel to a host as user "bbs" without checking the host key, and exposes
 * that channel's streams as the connection's input and output. The stream getters return null
 * until open succeeds. disconnect closes the channel before its session and nulls each one, so a
 * later call skips them.
 */
package com.evnelor.telnet;

import com.evnelor.log.Logger;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * SSH connection.
 */
public class SshTerminal extends ClientConnection
{
  Session session;

  Channel channel;

  InputStream is;

  OutputStream os;

  @Override
  public OutputStream getOutputStream()
  {
    return os;
  }

  @Override
  public InputStream getInputStream()
  {
    return is;
  }

  @Override
  public void open(String host, int port)
  {
    super.open(host, port);
    try
    {
      JSch jsch = new JSch();
      session = jsch.getSession("bbs", host, port);
      Properties cfg = new Properties();
      cfg.put("StrictHostKeyChecking", "no");
      session.setConfig(cfg);
      session.connect();
      channel = session.openChannel("shell");
      channel.connect();
      is = channel.getInputStream();
      os = channel.getOutputStream();
    }
    catch( JSchException | IOException e )
    {
      Logger.error(this.toString(), e.getMessage(), e);
      // Both JSch and stream failures are logged and then rethrown unchecked, because open
      // declares no checked exception.
      throw new UncheckedIOException(new IOException(e));
    }
  }

  @Override
  public void disconnect()
  {
    super.disconnect();
    // The channel is closed first, while its session is still connected.
    if( channel != null )
    {
      channel.disconnect();
      channel = null;
    }
    if( session != null )
    {
      session.disconnect();
      session = null;
    }
  }

}
