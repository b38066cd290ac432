package com.telveza.gui;

/**
 * Num defaults to 0 when only an id is given.
 */
public class GuiEvent
{
	public GuiEvent ( int _id )
	{
		this ( _id, 0 );
	}

	public GuiEvent ( int _id, int _num )
	{
		Id = _id;
		Num = _num;
	}

	public int Id; // Id of the GuiEvent
	public int Num; // Index of the element (if multiple elements having the same event id exist and if we want to apply the event to the element)
};
