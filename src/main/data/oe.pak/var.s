7stage,0
