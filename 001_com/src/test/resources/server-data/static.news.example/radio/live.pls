[playlist]
NumberOfEntries=1
File1=http://static.news.example/radio/live.wav
Title1=Stand-in News radio
Length1=-1
Version=2
