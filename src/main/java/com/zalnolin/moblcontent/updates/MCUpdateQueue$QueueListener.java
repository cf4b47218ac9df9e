package com.zalnolin.moblcontent.updates;

/////////////////////////
// Queue Listener

public interface MCUpdateQueue$QueueListener
{
}
